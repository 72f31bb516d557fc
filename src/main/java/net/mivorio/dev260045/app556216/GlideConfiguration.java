package net.mivorio.dev260045.app556216;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers 32-bit ARGB decoding, at more memory per bitmap.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
