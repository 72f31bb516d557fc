package net.mivorio.dev260045.app556216;

final class Radio158810$15
implements TrackInfoSourceDialog.DialogListener
{
  Radio158810$15(Radio158810 aRadio158810, AudioItem aItem)
  {
    radio = aRadio158810;
    item = aItem;
  }

  /**
   * Only button codes -1 and -3 store the chosen track info source. Any other code returns with
   * nothing changed.
   */
  public final void onButtonClicked(String aTrackInfoSourceId, int aButton)
  {
    switch (aButton)
    {
      default:
        return;
      case -1:
      case -3: 
    }
    radio.trackInfoSourceId = aTrackInfoSourceId;
  }

  public final void onTrackInfoLoaded(TrackInfo2 aTrackInfo)
  {
    Radio158810.access$3100(radio, item, aTrackInfo);
  }

  final Radio158810 radio;
  final AudioItem item;
}
