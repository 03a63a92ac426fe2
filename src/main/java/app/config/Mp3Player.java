package app.config;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.NullAudioDevice;
import javazoom.jl.player.Player;

/**
 * Plays an MP3 file on the calling thread until its end. Where the machine gives no audio line,
 * the file is still decoded, without sound, and that is printed; other failures are printed too,
 * never thrown.
 */
public final class Mp3Player {

    public void play(String filePath) {
        try {
            AudioDevice device;
            try {
                // Only a failure to open the audio line falls back to silent decoding. A missing
                // or unreadable file is caught below and printed.
                device = FactoryRegistry.systemRegistry().createAudioDevice();
            } catch (JavaLayerException e) {
                System.out.println("Mp3Player: no audio line could be opened (" + e.getException() + "); decoding " + filePath + " without sound");
                device = new NullAudioDevice();
            }
            // Blocks until the file has played to its end.
            new Player(new BufferedInputStream(new FileInputStream(filePath)), device).play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
