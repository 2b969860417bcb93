/*
 * Takes the result of a track-info lookup for one item and copies it into the activity's track
 * fields. It then composes the info and swaps the reading dialog for the track-info dialog. A null
 * result is handled like a lookup with no data: artist, album, genre and comment become empty
 * strings.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

          final class Audioplayer_1610597453_fbf2d1532e_TrackInfoCallback
            implements TrackInfoCallback
          {
            final Audioplayer_1610597453_fbf2d1532e activity;
            final AudioItem item;

            Audioplayer_1610597453_fbf2d1532e_TrackInfoCallback(Audioplayer_1610597453_fbf2d1532e player, AudioItem item)
            {
              this.activity = player;
              this.item = item;
            }

            @Override
            public final void onTrackInfo(TrackInfo trackInfo)
            {
              this.activity.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
              this.activity.endTrackInfoRequest();
              // The title always comes from the item, not from trackInfo, so it is set before the
              // null check.
              this.activity.trackTitle = this.item.title;
              if (trackInfo != null)
              {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackGenre = trackInfo.genre;
                // The comment field stays empty even when trackInfo is present.
                this.activity.trackComment = "";
              }
              else
              {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
                this.activity.trackComment = "";
              }
              // url also comes from the item in both branches.
              this.activity.trackUrl = this.item.url;
              this.activity.composeTrackInfo();
              // trackInfoReady is set before dropTrackInfoDialog and showDialog(2) run.
              this.activity.trackInfoReady = true;
              this.activity.dropTrackInfoDialog();
              this.activity.showDialog(AbstractAudioplayer.DIALOG_TRACK_INFO);
            }
          }
