/*
 * Pairs each registered media player with an AWT image built from that player's image producer, in
 * one shared instance. The two lists are parallel, so a player's index in players is its frame's
 * index in movieFrames, and adding and removing under the instance lock keeps the two lists
 * aligned.
 */
package com.sun.kvem;

import com.sun.mmedia.MediaPlayer;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class MMAPIVideoImages {
    private List players = new ArrayList();
    private List movieFrames = new ArrayList();
    
    private static MMAPIVideoImages instance = new MMAPIVideoImages();

    private MMAPIVideoImages() {
    }

    public static MMAPIVideoImages getInstance() {
        return instance;
    }

    public synchronized void addMediaPlayer(MediaPlayer mediaPlayer, JComponent facePaneComponent) {
        // A player already present is skipped, so each player maps to exactly one frame image.
        if (players.contains(mediaPlayer)) { 
            return;
        }
        players.add(mediaPlayer);
        movieFrames.add(facePaneComponent.createImage(mediaPlayer.getImageProducer()));
    }

    public synchronized void removeMediaPlayer(MediaPlayer mediaPlayer) {
        int idx = players.indexOf(mediaPlayer);
        if (idx >= 0) { 
            players.remove(idx);
            movieFrames.remove(idx); 
        }
    }

    public List getPlayers() {
        return players;
    }

    public List getMovieFrames() {
        return movieFrames;
    }

    public Image getMovieFrame(MediaPlayer mediaPlayer) {
        if (!players.contains(mediaPlayer)) { 
            return null;
        }
        return (Image) this.movieFrames.get(this.players.indexOf(mediaPlayer));
    }
}
