/*
 * Binds the rows of a side-menu list from a list of Sidemenuitem and keeps one pending update that
 * the public setters record and the bind methods apply. Each setter sets its own status field and
 * zeroes the other five, so sideMenuRecyclerviewUpdate acts only on the latest request, and only
 * when that status value is 1. The badge counts and feature text are not taken from the setter
 * arguments; they are read from SideMenu.enabledSideMenuList by finding the entry whose button tag
 * matches the row's tag. A rebind with an Integer payload applies just the pending update, while a
 * full bind also sets the tag, the click handler and the idle image first.
 */
package com.calnolin.platform.sidemenu;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradaza.cywjavalib.CYWActivity;
import com.bradaza.cywjavalib.CustomAnimationDrawable;

import java.util.List;

public class SidemenuAdapter extends RecyclerView.Adapter<SidemenuAdapter.MyViewHolder> {
    public List<Sidemenuitem> sidemenubuttonlist;
    Context context;
    public int i = 0;
    /**
     * Stored by the badge setters, but the badge number shown on a row comes from the matching
     * enabledSideMenuList entry.
     */
    int incrementcount =-1;
    int decrementcount = -1;
    /**
     * Tag of the button that the pending lock or animation request targets; rows whose tag differs
     * are left as they are.
     */
    int buttontype = -1;
    String setprogresstext = "";
    boolean animated = false;
    int unlocklevel = 0;
    int currentlocklevel = 0;
    /**
     * Status fields for the pending request; a value of 1 means sideMenuRecyclerviewUpdate runs
     * the matching refresh, and any other value skips it.
     */
    int lockStatus = 0;
    int incStatus = 0;
    int decStatus = 0;
    int FeatureStatus = 0;
    int showAnimation = 0;
    int showAnimationwithDuration = 0;
    /**
     * Holds whichever row's frame animation was started last, since every row writes to this one
     * field.
     */
    AnimationDrawable frameAnimation;
    /**
     * Whole milliseconds cut from the float passed to showAnimationinSidemenuwithduration, so 2.9
     * is stored as 2.
     */
    long duration;


    /**
     * Tag values that choose a row's drawables; any other tag falls back to the daily quest idle
     * image.
     */
    static final int kButtonDailyQuest = 0;
    static final int kButtonTokenticket = 1;

    public SidemenuAdapter(List<Sidemenuitem> list,Context context){
        this.sidemenubuttonlist = list;
        this.context = context;
    }

    /**
     * Records a badge refresh to be applied by the next rebind of the row; callers still need to
     * trigger that rebind, for example with an Integer payload.
     */
    public void IncrementNotificationBadge(int incrementcount,int buttontype,int incStatus){
        this.incrementcount = incrementcount;
        this.buttontype = buttontype;
        this.incStatus = incStatus;
        this.decStatus = 0;
        this.FeatureStatus = 0;
        this.lockStatus = 0;
        this.showAnimation = 0;
        this.showAnimationwithDuration = 0;
    }

    /**
     * Unlike the increment request, the refresh recorded here also hides the badge when the list
     * entry's count is 0.
     */
    public void DecrementNotificationBadge(int decrementcount,int buttontype,int decStatus){
        this.decrementcount = decrementcount;
        this.buttontype = buttontype;
        this.decStatus = decStatus;
        this.incStatus = 0;
        this.FeatureStatus = 0;
        this.lockStatus = 0;
        this.showAnimation = 0;
        this.showAnimationwithDuration = 0;
    }

    /**
     * Records a refresh of the progress text badge; the text shown comes from the list entry, not
     * from setprogresstext.
     */
    public void SetProgressTextForfeatureButton(int buttontype, String setprogresstext, int FeatureStatus){
        this.buttontype = buttontype;
        this.setprogresstext = setprogresstext;
        this.FeatureStatus = FeatureStatus;
        this.decStatus = 0;
        this.incStatus = 0;
        this.lockStatus = 0;
        this.showAnimation = 0;
        this.showAnimationwithDuration = 0;
    }

    /**
     * The lock is shown when currentlocklevel is below unlocklevel; see UpdateLockFeaturesidemenu
     * for the numbers.
     */
    public void UpdateLockFeature(int buttontype, int unlocklevel, int currentlocklevel,int lockStatus){
        this.lockStatus = lockStatus;
        this.buttontype = buttontype;
        this.unlocklevel = unlocklevel;
        this.currentlocklevel = currentlocklevel;
        this.FeatureStatus = 0;
        this.decStatus = 0;
        this.incStatus = 0;
        this.showAnimation = 0;
        this.showAnimationwithDuration = 0;
    }

    public void showAnimationinSidemenuwithduration(int buttontype, float duration, boolean animated,int showAnimationwithDuration){
        this.lockStatus = 0;
        this.buttontype = buttontype;
        this.FeatureStatus = 0;
        this.decStatus = 0;
        this.incStatus = 0;
        // The cast truncates toward zero, so fractions of a millisecond are dropped.
        this.duration = (long) duration;
        this.showAnimation = 0;
        this.showAnimationwithDuration = showAnimationwithDuration;
    }

    public void showAnimationinsidemenu(int buttontype,boolean animated,int showAnimation){
        this.lockStatus = 0;
        this.buttontype = buttontype;
        this.FeatureStatus = 0;
        this.decStatus = 0;
        this.incStatus = 0;
        this.showAnimation = showAnimation;
        this.showAnimationwithDuration = 0;
    }


    /**
     * Looks up each child view once when the row is created, so binds reuse the references instead
     * of searching the row again.
     */
    public class MyViewHolder  extends RecyclerView.ViewHolder {
        public TextView metaticketbadge;
        public TextView notification_badge;
        public SideMenuButton sideMenuButton;
        public ImageButton imagebuttonidle;
        public ImageView imageviewanim;
        public ImageView questLockedIcon;
        public TextView locklevelText;


        public MyViewHolder(View v) {
            super(v);
            locklevelText = (TextView) v.findViewById(R.id.locked_level);
            metaticketbadge = (TextView) v.findViewById(R.id.metaticketbadge);
            notification_badge = (TextView) v.findViewById(R.id.notification_badge);
            sideMenuButton = (SideMenuButton) v.findViewById(R.id.buttonsidemenu);
            imagebuttonidle = (ImageButton) v.findViewById(R.id.menu_button);
            imageviewanim = (ImageView)v.findViewById(R.id.menu_button_animation);
            questLockedIcon = (ImageView)v.findViewById(R.id.menu_button_locked);
        }
    }

    /**
     * Called by RecyclerView for every bind; an empty payload list means a full bind.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position, List<Object> payloads) {
        if(!payloads.isEmpty()){
            // Only an Integer first payload triggers the pending update; any other payload leaves
            // the row unchanged.
            if(payloads.get(0) instanceof Integer){
                sideMenuRecyclerviewUpdate(holder);
            }

        }else {
            final Sidemenuitem sidemenuitemsupdate = sidemenubuttonlist.get(position);
            // Computed before the tag is overwritten; on a fresh row getTag() is null, so equals
            // returns false and the row counts as showing another button.
            boolean otherButton = !Integer.valueOf(sidemenuitemsupdate.buttontagname).equals(holder.sideMenuButton.getTag());
                holder.sideMenuButton.setTag(Integer.valueOf(sidemenuitemsupdate.buttontagname));
            // A recycled row drops the lock of the button it showed before (level 0 unlocks)
            if (otherButton) {
                UpdateLockFeaturesidemenu(holder, sidemenuitemsupdate.buttontagname, 0, 0);
            }

            // The tag is read when the click happens, so the callback gets the button the row
            // shows at that moment; the right-click handler runs even for a locked button.
            holder.imagebuttonidle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String senddata = holder.sideMenuButton.getTag().toString();
                    SideMenu.HandleNativeSideMenuRightClick();
                    if(holder.sideMenuButton.getLockedStatus() == false){
                        SideMenu.nativeSideMenuButtonCallback(senddata);
                    }

                }
            });
            // Runs after the listener is set; setOnClickListener makes the view clickable again,
            // so a pending lock must be applied later for setClickable(false) to stick.
            setImageforallbuttons(holder);
            sideMenuRecyclerviewUpdate(holder);

            // These run on every full bind, whatever the status fields hold, so a reused row
            // always shows its own button's badge and text.
            SetProgressTextForfeatureButtonsidemenu(holder);
            IncrementNotificationBadgesidemenu(holder);
            DecrementNotificationBadgesidemenu(holder);
        }
    }


    /**
     * Checks the status fields in a fixed order; since each setter zeroes the others, normally at
     * most one branch runs.
     */
    private void sideMenuRecyclerviewUpdate(MyViewHolder holder) {
        if (incStatus == 1){
            IncrementNotificationBadgesidemenu(holder);
        }
        if (decStatus == 1){
            DecrementNotificationBadgesidemenu(holder);
        }
        if(FeatureStatus == 1){
            SetProgressTextForfeatureButtonsidemenu(holder);
        }
        if(lockStatus == 1){
            UpdateLockFeaturesidemenu(holder,buttontype,unlocklevel,currentlocklevel);
        }
        if (showAnimation == 1) {
            ShowAnimationinsidemenu(holder,buttontype);
        }
        if (showAnimationwithDuration == 1) {
            ShowAnimationWithdurationsidemenu(holder,buttontype,duration,animated);
        }
    }

    private void DecrementNotificationBadgesidemenu(MyViewHolder holder) {
        // Every enabled entry is walked, and the entry of this row's button decides its badge.
        for (int index = 0; index < SideMenu.enabledSideMenuList.size(); index++) {
            if (SideMenu.enabledSideMenuList.get(index).getButtontagname() != (Integer) holder.sideMenuButton.getTag())
                continue;
            int decrementBadge = SideMenu.enabledSideMenuList.get(index).getButton_notificationbadge();
            // Example: a count of 3 shows "3"; a count of 0 hides the badge instead of showing
            // "0".
            if (decrementBadge == 0) {
                holder.notification_badge.setVisibility(View.INVISIBLE);
            } else {
                holder.notification_badge.setText(String.valueOf(decrementBadge));
                holder.notification_badge.setVisibility(View.VISIBLE);
            }
        }
    }

    private void SetProgressTextForfeatureButtonsidemenu(MyViewHolder holder) {
        for (int index = 0; index < SideMenu.enabledSideMenuList.size(); index++) {
            if (SideMenu.enabledSideMenuList.get(index).getButtontagname() != (Integer) holder.sideMenuButton.getTag())
                continue;
            String progressText = SideMenu.enabledSideMenuList.get(index).getFeaturetext();
            // An empty feature text leaves whatever the badge already shows; it does not clear it.
            if (!progressText.equals("")) {
                holder.metaticketbadge.setText(progressText);
            }
        }
    }

    private void IncrementNotificationBadgesidemenu(MyViewHolder holder) {
        for (int index = 0; index < SideMenu.enabledSideMenuList.size(); index++) {
            if (SideMenu.enabledSideMenuList.get(index).getButtontagname() != (Integer) holder.sideMenuButton.getTag())
                continue;
            int badgecount = SideMenu.enabledSideMenuList.get(index).getButton_notificationbadge();
            // A count of 0 leaves the badge as it was, so only the decrement refresh can hide it.
            if (badgecount != 0) {
                holder.notification_badge.setText(String.valueOf(badgecount));
                holder.notification_badge.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * With an empty enabledSideMenuList the loop body never runs, so no lock state is changed.
     */
    private void UpdateLockFeaturesidemenu(MyViewHolder holder,int buttontype,int unlocklevel, int currentlocklevel) {
        for (int index = 0; index < SideMenu.enabledSideMenuList.size(); index++) {
            int buttonvalue = ((Integer) holder.sideMenuButton.getTag()).intValue();
            if (buttontype == buttonvalue){
                // Example: current level 3 with unlock level 5 shows "5" with the lock icon and
                // blocks clicks; current level 5 with unlock level 5 hides both and allows clicks.
                if (currentlocklevel < unlocklevel){
                    holder.locklevelText.setVisibility(View.VISIBLE);
                    holder.questLockedIcon.setVisibility(View.VISIBLE);
                    holder.locklevelText.setText(String.valueOf(unlocklevel));
                    holder.imagebuttonidle.setClickable(false);
                }
                else{
                    holder.locklevelText.setVisibility(View.INVISIBLE);
                    holder.questLockedIcon.setVisibility(View.INVISIBLE);
                    holder.locklevelText.setText(String.valueOf(unlocklevel));
                    holder.imagebuttonidle.setClickable(true);
                }
            }
        }
    }


    /**
     * Swaps the row's image for a custom frame animation and, when that finishes, back to the
     * looping idle one; the cast needs each named drawable to be an animation drawable.
     */
    public void ShowAnimationinsidemenu(MyViewHolder holder,int buttontype) {
        for (int index = 0; index < SideMenu.enabledSideMenuList.size(); index++) {
            int buttonvalue = Integer.parseInt(holder.sideMenuButton.getTag().toString());
            if (buttontype == buttonvalue){
                if (buttontype == kButtonDailyQuest) {
                    holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("daily_quest_custom", "drawable", CYWActivity._activity.getPackageName()));
                    frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
                    // The wrapper's onAnimationFinish puts the idle drawable back, points
                    // frameAnimation at it and starts it.
                    CustomAnimationDrawable customAnimation = new CustomAnimationDrawable(frameAnimation) {
                        @Override
                        public void onAnimationFinish() {
                            holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("daily_quest_idle", "drawable", CYWActivity._activity.getPackageName()));
                            SidemenuAdapter.this.frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
                            SidemenuAdapter.this.frameAnimation.start();
                        }
                    };
                    customAnimation.start();
                }
                else if (buttontype == kButtonTokenticket) {
                    holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("book_shelf_custom", "drawable", CYWActivity._activity.getPackageName()));
                    frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
                    // For this button the frames are started directly before the wrapper is
                    // started, which the daily quest branch does not do.
                    frameAnimation.start();
                    CustomAnimationDrawable customAnimation = new CustomAnimationDrawable(frameAnimation) {
                        @Override
                        public void onAnimationFinish() {
                            holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("book_shelf_idle", "drawable", CYWActivity._activity.getPackageName()));
                            SidemenuAdapter.this.frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
                            SidemenuAdapter.this.frameAnimation.start();
                        }
                    };
                    customAnimation.start();
                    // Showing the animation also shows the progress text badge for this button.
                    holder.metaticketbadge.setVisibility(View.VISIBLE);
                } else {
                    // Any other tag gets the daily quest idle animation, as setImageforallbuttons
                    // does.
                    holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("daily_quest_idle", "drawable", CYWActivity._activity.getPackageName()));
                    frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
                    frameAnimation.start();
                }
            }
        }
    }

    /**
     * The branches here match ShowAnimationinsidemenu; the durationTime and animated arguments are
     * not read in this body.
     */
    public void ShowAnimationWithdurationsidemenu(MyViewHolder holder,int buttontype,long durationTime,boolean animated) {
        for (int index = 0; index < SideMenu.enabledSideMenuList.size(); index++) {
            int buttonvalue = Integer.parseInt(holder.sideMenuButton.getTag().toString());
            if (buttontype == buttonvalue){
                if (buttontype == kButtonDailyQuest) {
                    holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("daily_quest_custom", "drawable", CYWActivity._activity.getPackageName()));
                    frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
                    CustomAnimationDrawable customAnimation = new CustomAnimationDrawable(frameAnimation) {
                        @Override
                        public void onAnimationFinish() {

                            holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("daily_quest_idle", "drawable", CYWActivity._activity.getPackageName()));
                            SidemenuAdapter.this.frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
                            SidemenuAdapter.this.frameAnimation.start();
                        }
                    };
                    customAnimation.start();
                }
                else if (buttontype == kButtonTokenticket) {
                    holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("book_shelf_custom", "drawable", CYWActivity._activity.getPackageName()));
                    frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
                    frameAnimation.start();
                    CustomAnimationDrawable customAnimation = new CustomAnimationDrawable(frameAnimation) {
                        @Override
                        public void onAnimationFinish() {
                            holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("book_shelf_idle", "drawable", CYWActivity._activity.getPackageName()));
                            SidemenuAdapter.this.frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
                            SidemenuAdapter.this.frameAnimation.start();
                        }
                    };
                    customAnimation.start();
                    holder.metaticketbadge.setVisibility(View.VISIBLE);
                }
                else {
                    holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("daily_quest_idle", "drawable", CYWActivity._activity.getPackageName()));
                    frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
                    frameAnimation.start();
                }
            }
        }
    }

    /**
     * The tag must already hold the row's button number, since it is parsed here to choose the
     * drawable.
     */
    private void setImageforallbuttons(MyViewHolder holder){
        int buttonvalue = Integer.parseInt(holder.sideMenuButton.getTag().toString());
        // Hidden first so that only the token ticket branch below ends with the badge visible.
        holder.metaticketbadge.setVisibility(View.INVISIBLE);

        if (buttonvalue == kButtonDailyQuest){

            holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("daily_quest_idle","drawable", CYWActivity._activity.getPackageName()));
            frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
            frameAnimation.start();
        }
        else if (buttonvalue == kButtonTokenticket){

            holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("book_shelf_idle","drawable", CYWActivity._activity.getPackageName()));
            frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
            frameAnimation.start();
            // Only the token ticket row shows the progress text badge; other rows hide it, since
            // their view may have been a token ticket row before.
            holder.metaticketbadge.setVisibility(View.VISIBLE);
        }
        else{
            holder.imagebuttonidle.setImageResource(CYWActivity._activity.getResources().getIdentifier("daily_quest_idle","drawable", CYWActivity._activity.getPackageName()));
            frameAnimation = (AnimationDrawable) holder.imagebuttonidle.getDrawable();
            frameAnimation.start();
        }

    }

    @Override
    public int getItemCount() {
        // Counts the adapter's own list, which may differ from SideMenu.enabledSideMenuList that
        // the refresh methods search.
        return sidemenubuttonlist.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // Create a new view
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.listbtn,parent,false);
        // The view was inflated with the parent but not attached to it, because RecyclerView adds
        // the row itself.
        return new MyViewHolder(view);


}



    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Full bind without payloads; it does the same as the payload-free path above except for
        // the extra badge and text refresh calls and the lock reset of a recycled row.
        final Sidemenuitem sidemenuitem = sidemenubuttonlist.get(position);
        // The tag is set first because setImageforallbuttons, the refresh methods and the click
        // handler all read it.
        holder.sideMenuButton.setTag(Integer.valueOf(sidemenuitem.buttontagname));
        holder.imagebuttonidle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String senddata = holder.sideMenuButton.getTag().toString();
                SideMenu.HandleNativeSideMenuRightClick();
                if(holder.sideMenuButton.getLockedStatus() == false){
                    SideMenu.nativeSideMenuButtonCallback(senddata);
                }

            }
        });
            // As in the payload path, the pending update runs after the listener is set so that a
            // lock's setClickable(false) is not undone.
            setImageforallbuttons(holder);
            sideMenuRecyclerviewUpdate(holder);

    }




}
