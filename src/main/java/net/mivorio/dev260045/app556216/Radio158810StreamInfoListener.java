package net.mivorio.dev260045.app556216;

final class Radio158810StreamInfoListener
implements StreamInfoTask.DialogListener
{
  Radio158810StreamInfoListener(Radio158810 aRadio158810, AudioItem aItem)
  {
    radio = aRadio158810;
    item = aItem;
  }

  /**
   * Only codes -1 and -3 store the stream uri as lastBadHtml. Any other code returns with
   * nothing changed.
   */
  public final void onError(String url, int code)
  {
    switch (code)
    {
      default:
        return;
      case StreamInfoTask.ERROR_CONNECTION:
      case StreamInfoTask.ERROR_BAD_HTML: 
    }
    radio.lastBadHtml = url;
  }

  public final void onTrackInfo(StreamStatus aTrackInfo)
  {
    radio.showTrackInfo(item, aTrackInfo);
  }

  final Radio158810 radio;
  final AudioItem item;
}
