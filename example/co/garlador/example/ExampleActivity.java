package co.garlador.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.GifImageView;

/**
 * A game screen that uses the SDK as an app would: it records its own view while the round is
 * played, then keeps the final frame, shows the preview and shares it.
 */
public class ExampleActivity extends Activity {
    private View game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        game = new View(this);
        game.setBackgroundColor(Color.rgb(30, 120, 200));
        setContentView(game);

        // The key must have three non-empty dot-separated parts: appId.appSecret.sharingPath. The
        // listener prints each batch of events it is given.
        Garlador.start(getApplicationContext(), "example-app.example-secret.example-game",
                events -> System.out.println("events received: " + events));
        Garlador.setSharingText("Can you beat my score?");
        Garlador.startRecording(game);
    }

    /** The round is over: keep its final frame, show the preview and share the GIF. */
    void onRoundOver() {
        // The final frame is taken before the preview is rendered, so the preview and the shared
        // GIF both end on it.
        Garlador.captureFrame(game);
        System.out.println("frames recorded: " + Garlador.getNumberOfFrames(null));
        GifImageView preview = Garlador.renderPreviewOfGif();
        System.out.println("preview frames: " + preview.getNumberOfFrames());
        preview.start();
        Garlador.share(this);
    }
}
