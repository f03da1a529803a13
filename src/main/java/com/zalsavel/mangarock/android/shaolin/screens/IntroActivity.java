/*
 * Shows the first-run intro: a world-map image sized to the screen on each resume, and a start
 * button that opens the manga source settings in first-run mode and then closes the intro.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zalsavel.mangarock.android.shaolin.R;

public class IntroActivity extends BaseMRActivity implements View.OnClickListener
{
    private Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        startButton = (Button) findViewById(R.id.btn_start);
        startButton.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ImageView imgWorldMap = (ImageView) findViewById(R.id.img_world_map);
        ViewGroup.LayoutParams lp = imgWorldMap.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();

        display.getSize(outSize);

        // The shorter screen side is used so the image fits in either orientation; since this runs
        // in onResume, the size follows the display each time the screen comes back.
        lp.width = Math.min(outSize.x, outSize.y);
        // Height keeps a fixed ratio to width, truncated to int: a width of 720 gives (int)(720 *
        // 0.51282054) = 369.
        lp.height = (int) (lp.width * 0.51282054F);
        imgWorldMap.setLayoutParams(lp);
        logger.verbose("IntroActivity " + lp.width + " " + lp.height);
    }

    @Override
    public void onClick(View v)
    {
        if (v == startButton)
        {
            Intent intent = new Intent(this, MangaSourceSettingsActivity.class);
            intent.putExtra("mode", MangaSourceSettingsActivity.MODE_FIRST_RUN);
            startActivity(intent);
            // Finishing removes the intro from the back stack, so Back from the settings screen
            // does not return here.
            finish();
        }
    }
}
