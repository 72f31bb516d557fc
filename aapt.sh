#!/bin/bash
# Unpacks the support libraries' AARs (classes into target/classes, resources beside them), then
# compiles the app's resources with theirs into R classes and target/resources.ap_.
set -e
cd "$(dirname "$0")"
args=()
pkgs=()
for aar in target/aars/main/*.aar target/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  d=target/aar/$(basename "$aar" .aar)
  out=target/classes; case $aar in target/aars/test/*) out=target/test-classes;; esac
  rm -rf "$d"; mkdir -p "$d" "$out"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ "$out" = target/classes ] && [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
