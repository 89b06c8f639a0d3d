/*
 * Friends menu screen with a single button, wired through a view-id switch, that opens the screen
 * for adding a friend.
 */
package com.pelrivo.toyfimessaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrivo.toyfi.R;

public class ActivityMainFriends extends AppActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainfriends);

        // The switch lets more buttons share this listener later; ids without a case are ignored.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId())
                {
                    case R.id.btnFriendAdd:
                        onClickFriendAdd();
                        break;
                }
            }
        };

        findViewById(R.id.btnFriendAdd).setOnClickListener(buttonListener);
    }

    private void onClickFriendAdd() {
        startActivity(new Intent(this, ActivityFriendAdd.class));
    }
}
