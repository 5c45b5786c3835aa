/*
 * Stand-in for the hub's four games (routes okey, race, solitaire, match): no served package
 * plays them and each would far outgrow its one-line caller. It only opens a plain screen that
 * names the game.
 */
package pro.misatra.games;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class GameStandIn {
    private GameStandIn() {}

    /** Shows the game's screen; false when the route names no game. */
    public static boolean show(Activity activity, String route) {
        String title = "okey".equals(route) ? "Okey" : "race".equals(route) ? "Araba Yarışı"
                : "solitaire".equals(route) ? "Solitaire" : "match".equals(route) ? "Şeker Eşleştir" : null;
        if (title == null) return false;
        TextView screen = new TextView(activity);
        screen.setText(title);
        screen.setTextSize(32);
        screen.setTextColor(Color.WHITE);
        screen.setBackgroundColor(0xff151321);
        screen.setGravity(Gravity.CENTER);
        activity.setContentView(screen);
        return true;
    }
}
