/*
 * Shows the card application screen in one of three states: an introduction with a next button, a
 * live-signup notice, or the user's current card order with its number, status and card image.
 * When the user is logged in, init shows a progress dialog and asks the server whether the user
 * has a live signup. A "no" answer chains into fetching the user's order list. Each network
 * callback posts a message code to CardHandler, which switches which views are visible and
 * dismisses the dialog. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, resets the view on order updates and closes the screen when an order is finished.
 * Opening the screen also sets this user's "show_card_new" preference to 0 and broadcasts a
 * request to hide the red point.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.soap.SoapController;
import com.galrazo.carclub.soap.SoapResultHandler;
import com.galrazo.carclub.utils.net.RequestListener;

public class ActivityCardApplyMain extends Activity {

    /**
     * Holds this activity so that init can call getSharedPreferences on it.
     */
    private final Context context = this;

    /**
     * Message codes for CardHandler: the 1x codes carry the order-list result and the 2x codes
     * carry the live-signup result.
     */
    private static final int GETORDERLIST_SUCCESS = 11;// 获取订单列表
    private static final int GETORDERLIST_FAIL = 12;

    /**
     * YES is sent when the server result is 1 and NO when it is 0. FAIL is sent for any other
     * value, for a parse exception or for a request error.
     */
    private static final int GETLIVESIGNUP_YES = 21;
    private static final int GETLIVESIGNUP_NO = 22;
    private static final int GETLIVESIGNUP_FAIL = 23;

    private MyBroadCastReceiver myBroadCastReceiver;

    // Layout
    private ImageButton btn_back;
    private Button btn_apply_next;
    private LinearLayout layout_havecard, layout_next,
            layout_order_detail;
    private ScrollView scr_havecard, scr_notlogin;
    private TextView txt_order_number, txt_order_status, txt_question, txt_live;
    private ImageView img_card_style, img_refresh;
    private LinearLayout layout_orderall;

    private ProgressDialog progressDialog;
    /**
     * Built during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity. Messages posted from the request callbacks are therefore handled on
     * that thread.
     */
    private Handler handler = new CardHandler();

    private DisplayImageOptions options;// 加载图片设置

    private SharedPreferences sp_option;// 保存信息
    /**
     * Name of the preference file. It stays "default_user" unless init finds user info with a
     * non-empty auth token, in which case it becomes the user's uid.
     */
    private String optionStr = "default_user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_apply_main);
        // The receiver is registered here and unregistered in onDestroy, which skips the call if
        // this field is still null.
        onRegist();
        init();
    }

    private void onRegist() {
        myBroadCastReceiver = new MyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyApp.ACTION_UPDATE_USER_ORDER);
        filter.addAction(MyApp.ACTION_FINISH_ORDER);
        registerReceiver(myBroadCastReceiver, filter);
    }

    private void init() {

        txt_live = (TextView) findViewById(R.id.txt_liveget);
        btn_apply_next = (Button) findViewById(R.id.bt_cardapply_next);
        btn_back = (ImageButton) findViewById(R.id.back_cnt);
        scr_notlogin = (ScrollView) findViewById(R.id.scr_intro);
        scr_havecard = (ScrollView) findViewById(R.id.scr_havecard);
        layout_next = (LinearLayout) findViewById(R.id.ll_button_next);
        layout_havecard = (LinearLayout) findViewById(R.id.ll_havecard);
        txt_question = (TextView) findViewById(R.id.question);
        txt_order_number = (TextView) findViewById(R.id.tv_ornumber);
        txt_order_status = (TextView) findViewById(R.id.tv_orderstatus);
        img_card_style = (ImageView) findViewById(R.id.iv_orderpic);
        img_refresh = (ImageView) findViewById(R.id.iv_refresh);
        layout_order_detail = (LinearLayout) findViewById(R.id.ll_orderdetail);
        layout_orderall = (LinearLayout) findViewById(R.id.ll_orderall);
        txt_question.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        txt_question.getPaint().setAntiAlias(true);// 抗锯齿
        // All four sections start hidden. Either the branch below or a later handler message then
        // makes exactly one state visible.
        scr_notlogin.setVisibility(View.GONE);
        layout_next.setVisibility(View.GONE);
        layout_havecard.setVisibility(View.GONE);
        scr_havecard.setVisibility(View.GONE);

        // Options for the card style image: a default drawable on failure, memory and disk
        // caching, and exact scaling. RGB_565 uses 2 bytes per pixel instead of the 4 that
        // ARGB_8888 uses.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.pic_default_active)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // For a logged-in user the dialog is indeterminate and cancelable. It stays up until a
        // handler case dismisses it, and the live-signup check runs before any order request.
        if (LoginControler.checkIsElggLogin()) {
            progressDialog = ProgressDialog.show(this, "", "读取中...", true, true);

            getIsLiveSignup();

        } else {
            // For a user who is not logged in, the introduction and next button are shown and no
            // request is made.
            scr_notlogin.setVisibility(View.VISIBLE);
            layout_next.setVisibility(View.VISIBLE);
            layout_havecard.setVisibility(View.GONE);
            scr_havecard.setVisibility(View.GONE);
        }

        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Login is checked again at tap time. A logged-in user goes to the first application step;
        // otherwise a toast is shown and the login screen opens.
        btn_apply_next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (LoginControler.checkIsElggLogin()) {
                    intent.setClass(ActivityCardApplyMain.this,
                            ActivityCardApply1.class);
                } else {
                    Toast.makeText(ActivityCardApplyMain.this, "您还未登录，请登录后进行操作", Toast.LENGTH_SHORT).show();
                    intent.setClass(ActivityCardApplyMain.this, ActivityLogin.class);
                }
                startActivity(intent);
            }
        });

        img_refresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon spins with a linear interpolator until either order-list handler case
                // calls clearAnimation. A refresh fetches only the order list and skips the
                // live-signup check.
                Animation operatingAnim = AnimationUtils.loadAnimation(
                        ActivityCardApplyMain.this, R.anim.rotate360reverse);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                if (operatingAnim != null) {
                    img_refresh.startAnimation(operatingAnim);
                }
                getOrderListFromServer();
            }
        });

        txt_question.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ActivityCardApplyMain.this, ActivityCardIntro.class);
                startActivity(intent);
            }
        });

        // The uid names the preference file only when userInfo exists and its auth token is
        // neither null nor empty.
        if (MyApp.userInfo != null) {
            if (MyApp.userInfo.getAuthToken() != null && !MyApp.userInfo.getAuthToken().equals("")) {
                optionStr = MyApp.userInfo.getUid().toString();
            }
        }

        // commit writes show_card_new = 0 synchronously, so the value is stored before the
        // hide-red-point broadcast is sent.
        sp_option = context.getSharedPreferences(optionStr, Context.MODE_PRIVATE);
        Editor editor = sp_option.edit();
        editor.putInt("show_card_new", 0);
        editor.commit();
        sendBroadcast(new Intent(MyApp.ACTION_HIDE_NEW_RED_POINT));
    }

    /**
     * Asks the server whether this user has a live signup, and does nothing when getUser() returns
     * null. The result reaches the views only through the handler codes.
     */
    private void getIsLiveSignup() {
        if (MyApp.userInfo.getUser() != null) {
            String uid = MyApp.userInfo.getUser().getUid();
            SoapController.getIsLiveSignup(uid, new RequestListener() {
                @Override
                public void onError(BaseException e) {
                    handler.sendEmptyMessage(GETLIVESIGNUP_FAIL);
                    e.printStackTrace();
                }

                @Override
                public void onComplete(String response) {
                    try {
                        // The parsed result is mapped as follows: 1 sends YES, 0 sends NO, and any
                        // other value, such as -1, sends FAIL.
                        int res = SoapResultHandler
                                .analyGetIsLiveSignupResult(response);
                        if (res == 1) {
                            handler.sendEmptyMessage(GETLIVESIGNUP_YES);
                        } else if (res == 0) {
                            handler.sendEmptyMessage(GETLIVESIGNUP_NO);
                        } else {
                            handler.sendEmptyMessage(GETLIVESIGNUP_FAIL);
                        }
                    } catch (Exception e) {
                        handler.sendEmptyMessage(GETLIVESIGNUP_FAIL);
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Requests the user's orders with the arguments "own", 1, 0 and 1. A non-null parsed Bundle is
     * forwarded as the message data of GETORDERLIST_SUCCESS. A null Bundle, a parse exception or a
     * request error sends GETORDERLIST_FAIL.
     */
    private void getOrderListFromServer() {
        if (MyApp.userInfo.getUser() != null) {
            // get user's uid
            String uid = MyApp.userInfo.getUser().getUid();

            SoapController.getUserOrder(uid, "own", 1, 0, 1,
                    new RequestListener() {
                        @Override
                        public void onError(BaseException e) {
                            handler.sendEmptyMessage(GETORDERLIST_FAIL);
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete(String response) {
                            try {
                                Bundle bundle = SoapResultHandler
                                        .analyGetUserOrderResult(response);
                                if (bundle != null) {
                                    Message message = new Message();
                                    message.setData(bundle);
                                    message.what = GETORDERLIST_SUCCESS;
                                    handler.sendMessage(message);
                                } else {
                                    handler.sendEmptyMessage(GETORDERLIST_FAIL);
                                }
                            } catch (Exception e) {
                                handler.sendEmptyMessage(GETORDERLIST_FAIL);
                                e.printStackTrace();
                            }

                        }
                    });
        }
    }

    /**
     * Each case chooses the visible state. The dialog is dismissed and nulled so that a later case
     * skips it. GETLIVESIGNUP_NO is the only case that keeps the dialog open, because it hands off
     * to the order request.
     */
    public class CardHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GETORDERLIST_SUCCESS:
                    Bundle bundle = msg.getData();

                    // A missing "orderid" key defaults to -1, which is treated below as "no
                    // application".
                    int orderid = bundle.getInt("orderid", -1);
                    String carpicUrl = bundle.getString("carpicUrl");
                    String receiverName = bundle.getString("receiverName");
                    String receiverPhone = bundle.getString("receiverPhone");
                    String orderTime = bundle.getString("orderTime");
                    int orderStatus = bundle.getInt("orderStatus");
                    String mail_com = bundle.getString("mail_com");
                    String mail_num = bundle.getString("mail_num");

                    // This copy is captured by the detail click listener and sent as the "oid"
                    // extra.
                    int oid = orderid;

                    // With no order, the introduction and next button are shown so the user can
                    // start an application.
                    if (orderid == -1) {
                        // 未申请
                        scr_notlogin.setVisibility(View.VISIBLE);
                        layout_next.setVisibility(View.VISIBLE);
                        layout_havecard.setVisibility(View.GONE);
                        scr_havecard.setVisibility(View.GONE);
                    } else {
                        // A cancelled order (status 1) gets the same view as having no order, so
                        // the next button lets the user apply again.
                        if (orderStatus == 1) {// 如果是取消状态，判断有无订单，需要判断订单状态
                            // 未申请
                            scr_notlogin.setVisibility(View.VISIBLE);
                            layout_next.setVisibility(View.VISIBLE);
                            layout_havecard.setVisibility(View.GONE);
                            scr_havecard.setVisibility(View.GONE);
                        } else {
                            // With an active order, the order panel and refresh icon are shown and
                            // the live-signup text is hidden.
                            scr_notlogin.setVisibility(View.GONE);
                            layout_next.setVisibility(View.GONE);
                            layout_havecard.setVisibility(View.VISIBLE);
                            scr_havecard.setVisibility(View.VISIBLE);
                            layout_orderall.setVisibility(View.VISIBLE);
                            txt_live.setVisibility(View.GONE);
                            img_refresh.setVisibility(View.VISIBLE);

                            txt_order_number.setText(orderid + "");
                            // Statuses 0 to 4 each set a label and a colour. Any other value
                            // leaves the status view's previous text and colour unchanged.
                            switch (orderStatus) {
                                case 0:// 已提交
                                    txt_order_status.setText("已提交");
                                    txt_order_status.setTextColor(getResources().getColor(R.color.blue_color_light));
                                    break;
                                case 1:// 已取消
                                    txt_order_status.setText("已取消");
                                    txt_order_status.setTextColor(getResources().getColor(R.color.grey_color));
                                    break;
                                case 2:// 已备货
                                    txt_order_status.setText("已备货");
                                    txt_order_status.setTextColor(getResources().getColor(R.color.blue_color_light));
                                    break;
                                case 3:// 信息需修改
                                    txt_order_status.setText("信息需修改");
                                    txt_order_status.setTextColor(getResources().getColor(R.color.red_color));
                                    break;
                                case 4:// 已发货
                                    txt_order_status.setText("已发货");
                                    txt_order_status.setTextColor(getResources().getColor(R.color.black_color));
                                    break;
                                default:
                                    break;
                            }

                            // The image URL is MyApp.CardStyleUrl followed by carpicUrl. If
                            // loading fails, the default drawable from options is shown.
                            ImageLoader.getInstance().displayImage(MyApp.CardStyleUrl + carpicUrl,
                                    img_card_style, options);

                            // The listener is replaced on every successful load. It checks login
                            // again before opening the detail screen for this order.
                            layout_orderall.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    if (LoginControler.checkIsElggLogin()) {
                                        intent.putExtra("oid", oid);
                                        intent.setClass(ActivityCardApplyMain.this, ActivityCardDetail.class);
                                    } else {
                                        Toast.makeText(ActivityCardApplyMain.this, "您还未登录，请登录后进行操作", Toast.LENGTH_SHORT).show();
                                        intent.setClass(ActivityCardApplyMain.this, ActivityLogin.class);
                                    }
                                    startActivity(intent);
                                }
                            });

                        }
                    }

                    // The dialog is dismissed and the refresh spin stopped whichever of the
                    // branches above was taken.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    img_refresh.clearAnimation();
                    break;

                // On failure the introduction is shown without the next button, together with a
                // failure toast.
                case GETORDERLIST_FAIL:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    scr_notlogin.setVisibility(View.VISIBLE);
                    layout_next.setVisibility(View.GONE);
                    layout_havecard.setVisibility(View.GONE);
                    scr_havecard.setVisibility(View.GONE);

                    img_refresh.clearAnimation();

                    Toast.makeText(getApplicationContext(), "信息读取失败",
                            Toast.LENGTH_SHORT).show();
                    break;

                // With a live signup the card panel shows the live text, while the order row and
                // refresh icon stay hidden.
                case GETLIVESIGNUP_YES:

                    scr_notlogin.setVisibility(View.GONE);
                    layout_next.setVisibility(View.GONE);
                    layout_havecard.setVisibility(View.VISIBLE);
                    scr_havecard.setVisibility(View.VISIBLE);
                    layout_orderall.setVisibility(View.GONE);
                    txt_live.setVisibility(View.VISIBLE);
                    img_refresh.setVisibility(View.GONE);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;

                // The dialog stays open here until one of the order-list cases dismisses it.
                case GETLIVESIGNUP_NO:
                    getOrderListFromServer();
                    break;

                // Unlike GETORDERLIST_FAIL, this case shows no toast. It still hides the next
                // button.
                case GETLIVESIGNUP_FAIL:

                    scr_notlogin.setVisibility(View.VISIBLE);
                    layout_next.setVisibility(View.GONE);
                    layout_havecard.setVisibility(View.GONE);
                    scr_havecard.setVisibility(View.GONE);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (myBroadCastReceiver != null) {
            unregisterReceiver(myBroadCastReceiver);
        }
        super.onDestroy();
    }

    /**
     * 请求更新订单广播接收
     */
    private class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An order-update broadcast only resets the view to the introduction and next button
            // and does not fetch again. A finish broadcast closes the screen.
            if (intent.getAction().equals(MyApp.ACTION_UPDATE_USER_ORDER))// 获取订单信息
            {
                scr_notlogin.setVisibility(View.VISIBLE);
                layout_next.setVisibility(View.VISIBLE);
                layout_havecard.setVisibility(View.GONE);
                scr_havecard.setVisibility(View.GONE);
            }

            if (intent.getAction().equals(MyApp.ACTION_FINISH_ORDER))// 完成申请
            {
                finish();
            }
        }
    }


}
