/*
 * Click listener holding a Home and a fixed tab index; TabBar gives each of its tabs one, so
 * clicking tab i asks Home to select i.
 */
package app.ui;

import android.view.View;

import space.brirenor.Home;

// Обработчик нажатия на вкладку: вызывает Home.selectTab(int).
public final class TabClickListener implements View.OnClickListener {
        public final Home home;
        public final int index;

        public TabClickListener(Home home, int index) {
            this.home = home;
            this.index = index;
        }

        @Override
        public final void onClick(View view) {
            home.selectTab(this.index);
        }
    }
