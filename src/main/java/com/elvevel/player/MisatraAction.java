/*
 * Click listener that opens MainActivity when its route is "playlist" and HubActivity for any
 * other route, null included. In both cases the route is passed on as the "destination" extra.
 */
package com.elvevel.player;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import pro.misatra.app.HubActivity;

final class MisatraAction implements View.OnClickListener {
    private final Activity activity;
    private final String route;

    public MisatraAction(Activity activity, String route) {
        this.activity = activity;
        this.route = route;
    }

    @Override public void onClick(View ignored) {
        // The literal-first equals keeps a null route from throwing.
        Class<?> target = "playlist".equals(route) ? pro.misatra.app.MainActivity.class
                : HubActivity.class;
        Intent open = new Intent(activity, target)
                .putExtra("destination", route);
        activity.startActivity(open);
    }
}
