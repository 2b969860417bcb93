package com.zenbera.djdangdutrhomairamaofflineremix;

          final class Audioplayer_1610597453_fbf2d1532e_TrackInfoCallback
            implements TrackInfoCallback
          {
            final Audioplayer_1610597453_fbf2d1532e activity;
            final AudioItem item;

            Audioplayer_1610597453_fbf2d1532e_TrackInfoCallback(Audioplayer_1610597453_fbf2d1532e paramAudioplayer_1610597453_fbf2d1532e, AudioItem paramAudioItem)
            {
              this.activity = paramAudioplayer_1610597453_fbf2d1532e;
              this.item = paramAudioItem;
            }

            @Override
            public final void onTrackInfo(TrackInfo paramTrackInfo)
            {
              this.activity.removeDialog(3);
              this.activity.endTrackInfoRequest();
              // Title and URL always come from the item. TrackInfo supplies only artist, album and
              // genre.
              this.activity.trackTitle = this.item.title;
              if (paramTrackInfo != null)
              {
                this.activity.trackArtist = paramTrackInfo.artist;
                this.activity.trackAlbum = paramTrackInfo.album;
                this.activity.trackGenre = paramTrackInfo.genre;
                this.activity.trackComment = "";
              }
              else
              {
                // A null TrackInfo blanks these fields so values from an earlier track are not
                // kept. The comment is blank either way.
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
                this.activity.trackComment = "";
              }
              this.activity.trackUrl = this.item.url;
              this.activity.composeTrackInfo();
              // trackInfoReady is set before dropTrackInfoDialog and showDialog(2) run.
              this.activity.trackInfoReady = true;
              this.activity.dropTrackInfoDialog();
              this.activity.showDialog(2);
            }
          }
