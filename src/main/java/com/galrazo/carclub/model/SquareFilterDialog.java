/*
 * AlertDialog subclass that inflates the square_filter_dialog layout and exposes its four row
 * layouts and two badges through getters, so the caller attaches click handlers and badge values
 * from outside. The lookups happen in onCreate, which AlertDialog runs when the dialog is created
 * or first shown; until then every getter returns null.
 */
package com.galrazo.carclub.model;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.galrazo.carclub.R;

public class SquareFilterDialog extends AlertDialog {
    private LinearLayout layout_all;
    private LinearLayout layout_mine;
    private LinearLayout layout_comment;
    private LinearLayout layout_mycomment;
    private BadgeView bdg_comment;
    private BadgeView bdg_post;

    public SquareFilterDialog(Context context, int theme) {
        super(context, theme);
    }

    public SquareFilterDialog(Context context) {
        super(context);
    }

    public BadgeView getBdg_post() {
        return bdg_post;
    }

    /**
     * Setters only replace the stored reference; the view shown in the dialog stays the same.
     */
    public void setBdg_post(BadgeView bdg_post) {
        this.bdg_post = bdg_post;
    }

    /**
     * setContentView must come before init, because findViewById searches only the content already
     * set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.square_filter_dialog);
        init();
    }

    /**
     * layout_comment and layout_mycomment are bound to the layout_replay and layout_my_reply ids,
     * and bdg_comment to bdg_replay. Each cast throws ClassCastException if the layout uses a
     * different view type under that id.
     */
    private void init() {
        layout_all = (LinearLayout) findViewById(R.id.layout_all);
        layout_mine = (LinearLayout) findViewById(R.id.layout_mine);
        layout_comment = (LinearLayout) findViewById(R.id.layout_replay);
        layout_mycomment = (LinearLayout) findViewById(R.id.layout_my_reply);
        bdg_comment = (BadgeView) findViewById(R.id.bdg_replay);
        bdg_post = (BadgeView) findViewById(R.id.bdg_post);
    }

    public LinearLayout getLayout_all() {
        return layout_all;
    }

    public void setLayout_all(LinearLayout layout_all) {
        this.layout_all = layout_all;
    }

    public LinearLayout getLayout_mine() {
        return layout_mine;
    }

    public void setLayout_mine(LinearLayout layout_mine) {
        this.layout_mine = layout_mine;
    }

    public LinearLayout getLayout_comment() {
        return layout_comment;
    }

    public void setLayout_comment(LinearLayout layout_comment) {
        this.layout_comment = layout_comment;
    }

    public LinearLayout getLayout_mycomment() {
        return layout_mycomment;
    }

    public void setLayout_mycomment(LinearLayout layout_mycomment) {
        this.layout_mycomment = layout_mycomment;
    }

    public BadgeView getBdg_comment() {
        return bdg_comment;
    }

    public void setBdg_comment(BadgeView bdg_comment) {
        this.bdg_comment = bdg_comment;
    }
}
