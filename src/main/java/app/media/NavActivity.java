/*
 * Base activity that wires a shared title bar and a slide-in side menu. Subclasses call setupPage
 * with a page key after setting their content view. setupPage styles the bar, attaches one click
 * listener to four views and builds a hidden NavigationView. toggleSideMenu then adds that view
 * over the content and slides it in, or hides and detaches it, keeping the state in its opened
 * field. exitOnDoubleBack ends the process on a second back press within two seconds.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvalix.GyApp.CounselView;
import com.obvalix.GyApp.MainView;
import com.obvalix.GyApp.R;

public class NavActivity extends Activity {
    LinearLayout navBar;
    ImageView backButton;
    ImageView homeButton;
    TextView  titleView;
    ImageView menuButton;
    NavigationView sideMenu;
    private Toast toast;
    private long lastBackPressTime = 0;
    /**
     * One listener serves every button and dispatches on view id. Back toggles the side menu; home
     * and menu replace this activity with MainView or CounselView. The title also gets this
     * listener but matches no branch, so tapping it does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(view.getId() == R.id.nav_back) toggleSideMenu();
            if(view.getId() == R.id.nav_home)
            {
                Intent intent = new Intent(getApplicationContext(), MainView.class);
                startActivity(intent);
                // overridePendingTransition must come right after startActivity to apply start_in
                // to this switch; finish() then takes this page off the back stack.
                overridePendingTransition(R.anim.start_in, R.anim.still);
                finish();
            }
            if(view.getId() == R.id.nav_menu)
            {
                Intent intent = new Intent(getApplicationContext(), CounselView.class);
                startActivity(intent);
                overridePendingTransition(R.anim.start_in, R.anim.still);
                finish();
            }
        }
    };

    /**
     * context must be an Activity, because the second press casts it. Example: a press at 10000 ms
     * with lastBackPressTime 0 shows the toast and records 10000. A press at 11500 is within
     * 12000, so the app exits. A press at 12500 would instead restart the window.
     */
    public void exitOnDoubleBack(Context context)
    {
        if(System.currentTimeMillis() > lastBackPressTime + 2000) //첫번째 클릭 혹은 2초 경과 후
        {
            lastBackPressTime = System.currentTimeMillis();
            toast = Toast.makeText(context, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
            toast.show();
        }
        else if(System.currentTimeMillis() <= lastBackPressTime + 2000)//첫번째 클릭 후 2초 사이에 발생한 두번째 클릭
        {
            ((Activity)context).finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            toast.cancel();
        }
    }

    /**
     * Needs setupPage, through createSideMenu, to have created sideMenu first; otherwise the first
     * line throws NullPointerException.
     */
    public void toggleSideMenu()
    {
        LinearLayout.LayoutParams layoutParams;

        if(sideMenu.opened == false)
        {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Puts the menu on top of the current content at full size. The close branch detaches
            // it again, which the next open requires, since adding a view that already has a
            // parent throws IllegalStateException.
            this.addContentView(sideMenu, layoutParams);
            sideMenu.setVisibility(View.VISIBLE);
            sideMenu.opened = true;

            // Slides from one parent width to the left to its resting place over 700 ms; fillAfter
            // keeps the end position.
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            animation.setFillAfter(true);
            animation.setDuration(700);
            sideMenu.startAnimation(animation);
        }
        else
        {
            // Hiding and detaching happen immediately, so the menu leaves the screen at once
            // rather than after the 700 ms slide.
            sideMenu.setVisibility(View.GONE);
            sideMenu.opened = false;

            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            animation.setFillAfter(true);
            animation.setDuration(700);
            sideMenu.startAnimation(animation);

            // The parent is the container addContentView attached the menu to; casting it to
            // ViewManager allows the removal.
            ViewManager parent = (ViewManager)sideMenu.getParent();
            parent.removeView(sideMenu);
        }
    }

    /**
     * pageName must be non-null. HOME gets a white bar, a grey title and a visible home icon;
     * every other key gets a dark grey bar with back and menu icons. The listed keys also hide
     * home and set a white title. An unknown key keeps the layout's own title and home visibility.
     */
    public void setupPage(String pageName)
    {
        // Must run after setContentView has inflated a layout with these ids; otherwise
        // findViewById returns null and the following calls throw.
        navBar     = this.findViewById(R.id.titleBar);
        backButton = this.findViewById(R.id.nav_back);
        backButton.setOnClickListener(clickListener);
        homeButton = this.findViewById(R.id.nav_home);
        homeButton.setOnClickListener(clickListener);
        titleView  = this.findViewById(R.id.nav_title);
        titleView.setOnClickListener(clickListener);
        menuButton = this.findViewById(R.id.nav_menu);
        menuButton.setOnClickListener(clickListener);

        if(pageName.equals("HOME"))
        {
            navBar.setBackgroundColor(Color.rgb(255, 255, 255));
            backButton.setImageResource(R.drawable.ic_check_check);
            homeButton.setImageResource(R.drawable.ic_check);
            homeButton.setVisibility(View.VISIBLE);
            titleView.setText("예시앱");
            titleView.setTextColor(Color.rgb(90, 90, 90));
            menuButton.setImageResource(R.drawable.ic_person);
        }
        else
        {
            navBar.setBackgroundColor(Color.rgb(82, 82, 83));
            backButton.setImageResource(R.drawable.ic_back);
            menuButton.setImageResource(R.drawable.ic_menu);

            if(pageName.equals("RECOMM"))
            {
                homeButton.setVisibility(View.GONE);
                titleView.setText("추천회원 목록");
                titleView.setTextColor(Color.rgb(255, 255, 255));
            }
            else if(pageName.equals("MEETING"))
            {
                homeButton.setVisibility(View.GONE);
                titleView.setText("나의 미팅 현황");
                titleView.setTextColor(Color.rgb(255, 255, 255));
            }
            else if(pageName.equals("COUNSEL"))
            {
                homeButton.setVisibility(View.GONE);
                titleView.setText("담당매니저 상담");
                titleView.setTextColor(Color.rgb(255, 255, 255));
            }
            else if(pageName.equals("JUNG"))
            {
                homeButton.setVisibility(View.GONE);
                titleView.setText("정회원 약관 동의");
                titleView.setTextColor(Color.rgb(255, 255, 255));
            }
            else if(pageName.equals("PROFILE"))
            {
                homeButton.setVisibility(View.GONE);
                titleView.setText("프로필 사진 등록");
                titleView.setTextColor(Color.rgb(255, 255, 255));
            }
            else if(pageName.equals("PARTY"))
            {
                homeButton.setVisibility(View.GONE);
                titleView.setText("미팅파티");
                titleView.setTextColor(Color.rgb(255, 255, 255));
            }
            else if(pageName.equals("NOTICE"))
            {
                homeButton.setVisibility(View.GONE);
                titleView.setText("공지");
                titleView.setTextColor(Color.rgb(255, 255, 255));
            }
            else if(pageName.equals("SETTING"))
            {
                homeButton.setVisibility(View.GONE);
                titleView.setText("설정");
                titleView.setTextColor(Color.rgb(255, 255, 255));
            }
        }

        // Called last, so every page setup ends with a freshly built, hidden side menu.
        createSideMenu();
    }

    public void createSideMenu()
    {
        sideMenu = new NavigationView(this);
        sideMenu.setVisibility(View.GONE);
    }
}
