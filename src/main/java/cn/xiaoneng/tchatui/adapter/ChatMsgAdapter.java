/*
 * Turns a chat session's messages into ListView rows and shows only the newest pageSize of them:
 * getCount fixes the window size, and toListIndex maps each row position onto the tail of the
 * session's list. getView asks getMessageType for one of thirteen row kinds, chosen from msgType,
 * viewMode and whether the sender id contains _ISME9754_T2D_. It then fills avatar, time, content
 * and send status through shared bind helpers. Voice playback keeps one current MediaPlayer plus
 * the playing icon and its animation in fields, so recycled rows can restore or stop it. The
 * evaluation row writes the chosen score, problem state and proposal into its SystemMessage and
 * sends them on submit.
 */
package cn.xiaoneng.tchatui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Browser;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.R;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.Md5Helper;
import cn.xiaoneng.core.ChatSettings;
import cn.xiaoneng.core.EvaluationRequest;
import cn.xiaoneng.core.MessageSender;
import cn.xiaoneng.core.UserInfo;
import cn.xiaoneng.message.AudioMessage;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.RichTextMessage;
import cn.xiaoneng.message.SystemMessage;
import cn.xiaoneng.core.message.TextMessage;
import cn.xiaoneng.core.message.VideoMessage;
import cn.xiaoneng.tchatui.activity.ShowPictureActivity;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;
import cn.xiaoneng.tchatui.chat.ChatActionHandler;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.tchatui.chat.ChatSession;
import cn.xiaoneng.tchatui.face.FaceManager;
import cn.xiaoneng.tchatui.image.ImageLoader;
import cn.xiaoneng.tchatui.task.AudioDownloadTask;
import cn.xiaoneng.tchatui.uiview.CustomImageView;
import cn.xiaoneng.tchatui.util.ActivityLog;
import cn.xiaoneng.tchatui.util.ConfigStore;
import cn.xiaoneng.tchatui.video.XNVideoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows use the holder pattern. A layout is inflated only when ListView offers no view for
 * recycling, its child views are stored once in a holder set as the view's tag, and later binds
 * cast the tag back. ListView only offers views reported with the same getItemViewType, which
 * keeps those casts valid; type 8 is the one case where two layouts share a type.
 */
public class ChatMsgAdapter extends BaseAdapter {
    /**
     * Used for inflating, resources, image loading, toasts and starting activities. A null context
     * leaves inflater null.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Expected to be 0 or 1, and it decides which side each sender lands on. In 0, senders whose
     * id contains the marker get left rows with the kefu default avatar; in 1 they get right rows,
     * and left rows fall back to the visitor image. Any other value leaves both default avatars 0,
     * and getMessageType returns -1 for every sided type.
     */
    private int viewMode;
    /**
     * Replaced by a new instance on each playVoice; stopVoice acts on whichever instance is
     * current.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * True from a successful start until the clip completes or stopVoice runs. bindVoiceClick
     * reads it to decide between restoring the animation and stopping on tap.
     */
    public boolean isPlaying = false;
    /**
     * Maps an audio URL to the local file it was downloaded to. It is filled when a download
     * completes, so later taps on the same clip play without downloading again.
     */
    private Map<String, String> localPathMap = new HashMap<String, String>();
    /**
     * The session's user table, read in getView without a null check, so getView needs a session.
     */
    private Map<String, UserInfo> userInfoMap = null;
    /**
     * In viewMode 1, maps a user id to the visitor source avatar address. Each id is resolved only
     * once.
     */
    private Map<String, String> uiconCache = new HashMap<String, String>();
    ChatSession session = null;
    private ChatSettings chatSettings = null;
    /**
     * Local path of the last clip started; it starts empty. bindVoiceClick compares it with a
     * row's own path to decide whether that row shows the playing animation.
     */
    private String playingPath = "";
    /**
     * Absolute message index of the last text copied through the popup. A copy at a different
     * index resets the text of lastCopiedText first.
     */
    private int copyPosition = 0;
    private TextView lastCopiedText;
    private ImageView animView;
    /**
     * Press and release times of the latest touch on any GIF WebView. All GIF rows share these two
     * fields.
     */
    private long touchDownTime = 0;
    private long touchUpTime = 0;
    /**
     * Number of rows currently shown, recomputed on each getVisibleCount call. toListIndex and
     * getFirstIndex read it, so they use the value from the most recent count.
     */
    private int visibleCount = 20;
    /**
     * Upper bound for the window. The default is 20, and setPageSize changes it.
     */
    private int pageSize = 20;
    /**
     * Row position of the clip last tapped to play, compared on the next tap to decide between
     * stop and play.
     */
    private int playingPosition;
    /**
     * Side of the last started clip, 4 for left and 5 for right, with 5 before any playback.
     * stopCurrentVoice passes it on.
     */
    private int playingType = 5;
    /**
     * Score faces and labels of the evaluation row, ordered from very unsatisfied to very
     * satisfied, so score n is at index n-1. The solve lists hold unsolved, solving and solved at
     * indexes 0 to 2.
     */
    List<ImageView> satisfyIcons = null;
    List<ImageView> solveIcons = null;
    List<TextView> satisfyTexts = null;
    List<TextView> solveTexts = null;
    /**
     * Latest proposal text from inputWatcher. It is shared by all evaluation rows, restored into
     * the box on rebind, and set to null after a submit.
     */
    private String inputText = null;
    /**
     * Animation of the icon last started playing; stopVoice and the completion listener stop it.
     */
    private AnimationDrawable animDrawable;
    private List<BaseMessage> messages;
    /**
     * Called with no arguments when an avatar on a left-layout row is tapped. Nothing happens
     * while it is null.
     */
    private AvatarClickListener avatarClickListener = null;

    /**
     * messages and users are assigned from the session's own fields, so the adapter reads the same
     * lists the session holds. With a null session, messages stays null and getVisibleCount
     * reports 0 rows.
     */
    public ChatMsgAdapter(Context context, ChatSession session, int viewMode) {
        this.context = context;
        if (this.context != null) {
            inflater = LayoutInflater.from(this.context);
        }
        this.viewMode = viewMode;
        this.session = session;
        if (this.session != null) {
            this.chatSettings = session.sessionConfig;
            this.messages = session.messages;
            this.userInfoMap = session.users;
        }
    }

    /**
     * Maps a row position to its index in the full list: with 50 messages and visibleCount 20, row
     * 0 is index 30 and row 19 is index 49. It relies on visibleCount from the latest
     * getVisibleCount call.
     */
    public int toListIndex(int position) {
        return messages.size() - visibleCount + position;
    }

    /**
     * Index of the oldest message in the window. formatTime always shows a time for this message.
     */
    private int getFirstIndex() {
        return messages.size() - visibleCount;
    }

    /**
     * Takes effect the next time ListView asks for the count, which happens after
     * notifyDataSetChanged.
     */
    public void setPageSize(int size) {
        this.pageSize  = size;
    }

    /**
     * Gives min(pageSize, message count) and also stores it in visibleCount, which the index
     * mapping then uses.
     */
    public int getVisibleCount() {
        if (messages == null) {
            return 0;
        }
        // Example: pageSize 20 with 35 messages gives 20 rows, and with 7 messages gives 7 rows.
        if(pageSize <= messages.size()){
        	visibleCount = pageSize;
        }else{
        	visibleCount = messages.size();
        }
        return visibleCount;
    }

    @Override
    public int getCount() {
        return getVisibleCount();
    }

    @Override
    public Object getItem(int position) {
        // The row position is translated to the absolute index first, so the item is the message
        // from the tail window.
        return messages.get(toListIndex(position));
    }

    @Override
    public long getItemId(int position) {
        // The absolute list index is used as the row id.
        return toListIndex(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same classification as getView, so recycled views come from rows with the same
        // layout case.
        return getMessageType(messages, toListIndex(position));
    }

    @Override
    public int getViewTypeCount() {
        // getMessageType returns types 0 to 12. That makes thirteen kinds, though some kinds share
        // a layout.
        return 13;
    }

    @Override
    public View getView(final int position, View converView, ViewGroup parent) {
        // Declared as Object because each case fills a different holder class and casts it at
        // every use.
        Object holder = null;

        // Default avatar resources per side. viewMode 0 gives kefu on the left and visitor on the
        // right, viewMode 1 swaps them, and any other value leaves both 0.
        int leftAvatar = 0;
        int rightAvatar = 0;
        if (viewMode == 0) {
            leftAvatar = R.drawable.kefu;
            rightAvatar = R.drawable.visitor;
        } else if (viewMode == 1) {
            leftAvatar = R.drawable.visitor;
            rightAvatar = R.drawable.kefu;
        }
        // Absolute position in the session list. Every bind helper, the copy popup and the voice
        // listener receive this index, not the row position.
        final int index = toListIndex(position);
        final BaseMessage entity = messages.get(index);

        // When the session knows the sender and has a non-blank avatar for them, that avatar and
        // its local path overwrite the message's own icon fields. The message object itself
        // changes, so later binds start from these values.
        if (userInfoMap.get(entity.userId) != null
            && userInfoMap.get(entity.userId).userAvatar != null
            && userInfoMap.get(entity.userId).userAvatar.trim().length() != 0) {
            entity.userIcon = userInfoMap.get(entity.userId).userAvatar;
            entity.userIconLocal = userInfoMap.get(entity.userId).userAvatarLocal;
        }

        // For senders that ChatUtils.isPlainIsmeSetting accepts in viewMode 0, the icon is reset
        // first and then taken from chatSettings.defaultIcon if one is set. With no settings, or
        // no default icon and no default local path, userIcon stays null and userIconLocal keeps
        // the string localresid.
        if (viewMode == 0 && ChatUtils.isPlainIsmeSetting(entity.userId)) {
            entity.userIcon = null;
            entity.userIconLocal = "localresid";
            if (chatSettings != null) {
                if (chatSettings.defaultIcon != null && chatSettings.defaultIcon.trim().length() != 0) {
                    entity.userIcon= chatSettings.defaultIcon;
                    if (chatSettings.defaultIconLocal != null && chatSettings.defaultIconLocal.trim().length() != 0) {
                        entity.userIconLocal= chatSettings.defaultIconLocal;
                    } else {
                        // With no default local path, the local path is the configured xn_pic_dir
                        // value plus defaultIcon. For example, /pics/ with a.png gives
                        // /pics/a.png.
                        entity.userIconLocal= ConfigStore.getValues().get("xn_pic_dir") + chatSettings.defaultIcon;
                    }
                } else if (chatSettings.defaultIconLocal != null && chatSettings.defaultIconLocal.trim().length() != 0){
                    entity.userIconLocal= chatSettings.defaultIconLocal;
                }
            }
        }

        // In viewMode 1, the icon for messages from the session's own id is resolved once per user
        // and kept in uiconCache, and only while visitorSourceId is not -1. Every other sender
        // without an icon takes ChatUtils.agentId.
        if (viewMode == 1) {
            if (session.settingId.equals(entity.userId)) {
                if (session.visitorSourceId != -1) {
                    if (uiconCache.get(entity.userId) == null) {
                        // The address is computed once per user id. A later change of
                        // visitorSourceId does not change the icon of an id already in uiconCache.
                        uiconCache.put(entity.userId, ChatUtils.getVisitorSourceAddress(context, ChatManager.getInstance().settingId,  session.currentSettingId, session.visitorSourceId));
                    }
                    entity.userIcon = uiconCache.get(entity.userId);
                    Logger.log("APP访客头像", "entity.textmsg=" + entity.text + ",entity.uicon=" + entity.userIcon +
                                ",entity.uiconlocal=" + entity.userIconLocal  + ",_siteid" + ChatManager.getInstance().settingId);
                }
            } else {
                if (entity.userIcon == null || entity.userIcon.trim().length() == 0) {
                    entity.userIcon = ChatUtils.agentId;
                }
            }
        }

        // Recomputed from the absolute index, this matches what getItemViewType reported, so a
        // recycled convertView came from a row of the same type.
        switch (getMessageType(messages, index)) {
            case 0:
                TextMessage textMsg = (TextMessage) entity;
                try {
                    // A null convertView means ListView has no recycled row of this type. The
                    // layout is then inflated without a parent and its children are looked up
                    // once. If anything here throws, the catch only prints the trace and holder
                    // stays null.
                    if (converView == null) {
                        holder = new TextLeftHolder();
                        converView = inflater.inflate(R.layout.xn_chatting_item_msg_text_left, null);
                        ((TextLeftHolder)holder).rlSendTime = (RelativeLayout)converView.findViewById(R.id.rl_lefttext_sendtime);
                        ((TextLeftHolder)holder).timeText = (TextView) converView.findViewById(R.id.tv_lt_sendtime);
                        ((TextLeftHolder)holder).contentText = (TextView) converView.findViewById(R.id.tv_chatcontent);
                        ((TextLeftHolder)holder).nameText = (TextView) converView.findViewById(R.id.l_text_uname);
                        ((TextLeftHolder)holder).avatar = (CustomImageView)converView.findViewById(R.id.div_userhead);
                        converView.setTag(holder);

                    } else { holder = (TextLeftHolder) converView.getTag(); }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((TextLeftHolder)holder).avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(avatarClickListener != null) {
                            avatarClickListener.onAvatarClick();
                        }
                    }
                });

                ((TextLeftHolder)holder).nameText.setText(textMsg.userName);
                // Side 0 and the absolute index go to the copy popup, where the index becomes
                // copyPosition.
                setCopyLongClick(((TextLeftHolder)holder).contentText, 0, index);

                Logger.log("头像测试",  entity.userId + "," +
                        entity.text + "," + entity.userIconLocal +
                        "," + entity.userIcon);
                // Type 1 is used for avatars, with the side's default avatar as fallback resource.
                loadImage(1, entity.userIconLocal, entity.userIcon,
                        ((TextLeftHolder)holder).avatar, leftAvatar);

                // The time header appears only when formatTime returns text for this index, that
                // is, at the window start or after a gap.
                bindTimeLayout(((TextLeftHolder)holder).rlSendTime, ((TextLeftHolder)holder).timeText,
                        textMsg, index);
                // bindText decides between keyword tap handling and ordinary link handling for
                // this message.
                bindText(((TextLeftHolder)holder).contentText, textMsg);
                break;
            case 1:
                TextMessage rightTextMsg = (TextMessage) entity;
                try {
                    if (converView == null) {
                        holder = new TextRightHolder();
                        converView = inflater.inflate(R.layout.xn_chatting_item_msg_text_right, null);
                        ((TextRightHolder)holder).rlSendTime = (RelativeLayout)converView.findViewById(R.id.rl_righttext_sendtime);
                        ((TextRightHolder)holder).timeText = (TextView) converView.findViewById(R.id.tv_rt_sendtime);
                        ((TextRightHolder)holder).contentText = (TextView) converView.findViewById(R.id.sdk_tv_chatcontent);
                        ((TextRightHolder)holder).avatar = (CustomImageView)converView.findViewById(R.id.iv_rt_userhead);
                        ((TextRightHolder)holder).progressBar = (ProgressBar) converView.findViewById(R.id.pb_text);
                        ((TextRightHolder)holder).failIcon = (ImageView) converView.findViewById(R.id.iv_rt_false);
                        converView.setTag(holder);

                    } else { holder = (TextRightHolder) converView.getTag(); }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setCopyLongClick(((TextRightHolder)holder).contentText, 1, index);

                Logger.log("头像测试", entity.userId + "," +
                        entity.text + "," + entity.userIconLocal +
                        "," + entity.userIcon);
                loadImage(1, entity.userIconLocal, entity.userIcon,
                        ((TextRightHolder)holder).avatar, rightAvatar);

                bindTimeLayout(((TextRightHolder)holder).rlSendTime, ((TextRightHolder)holder).timeText,
                        rightTextMsg, index);
                bindText(((TextRightHolder)holder).contentText, rightTextMsg);
                // Only right rows have a progress bar and failure icon, so only they show send
                // status.
                bindSendStatus(rightTextMsg, ((TextRightHolder)holder).progressBar, ((TextRightHolder)holder).failIcon);
                break;
            case 2:
                PictureMessage leftPicture = (PictureMessage) entity;
                try {
                    if (converView == null) {
                        holder = new ImageLeftHolder();
                        converView = inflater.inflate(R.layout.xn_chatting_item_msg_image_left, null);
                        ((ImageLeftHolder)holder).rlSendTime = (RelativeLayout)converView.findViewById(R.id.rl_leftimg_sendtime);
                        ((ImageLeftHolder)holder).timeText = (TextView) converView.findViewById(R.id.tv_li_sendtime);
                        ((ImageLeftHolder)holder).nameText = (TextView) converView.findViewById(R.id.l_image_uname);
                        ((ImageLeftHolder)holder).imageView = (ImageView) converView.findViewById(R.id.l_tv_chatimage);
                        ((ImageLeftHolder)holder).emoticonView = (ImageView) converView.findViewById(R.id.l_chatemo);
                        ((ImageLeftHolder)holder).avatar = (CustomImageView)converView.findViewById(R.id.iv_userhead);
                        converView.setTag(holder);

                    } else { holder = (ImageLeftHolder) converView.getTag(); }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((ImageLeftHolder)holder).avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(avatarClickListener != null) {
                            avatarClickListener.onAvatarClick();
                        }
                    }
                });

                ((ImageLeftHolder)holder).nameText.setText(leftPicture.userName);
                loadImage(1, leftPicture.userIconLocal, leftPicture.userIcon,
                        ((ImageLeftHolder)holder).avatar, leftAvatar);
                bindTimeLayout(  ((ImageLeftHolder)holder).rlSendTime, ((ImageLeftHolder)holder).timeText, leftPicture, index);
                // isEmotion 1 shows the full picture in the emoticon view and hides the thumbnail
                // view. Otherwise the thumbnail view shows pictureThumb and the emoticon view is
                // hidden.
                if(leftPicture.isEmotion == 1){
                	((ImageLeftHolder)holder).emoticonView.setVisibility(View.VISIBLE);
                	((ImageLeftHolder)holder).emoticonView.setImageResource(R.drawable.pic_icon);
                    ((ImageLeftHolder) holder).imageView.setVisibility(View.GONE);
                	// Emoticons load the full picture from pictureLocal and pictureSource, not the
                	// thumbnail.
                	loadImage(2, leftPicture.pictureLocal, leftPicture.pictureSource,
                    		((ImageLeftHolder)holder).emoticonView, R.drawable.pic_icon);
                }else{
                	((ImageLeftHolder)holder).imageView.setVisibility(View.VISIBLE);
                	((ImageLeftHolder) holder).imageView.setImageResource(R.drawable.pic_icon);
                    ((ImageLeftHolder) holder).emoticonView.setVisibility(View.GONE);
                	loadImage(2, leftPicture.pictureThumbLocal, leftPicture.pictureThumb,
                        ((ImageLeftHolder)holder).imageView, R.drawable.pic_icon);
                }
                // Only the thumbnail view gets the viewer click, and it is hidden in emoticon
                // mode.
                setImageClick(((ImageLeftHolder)holder).imageView, leftPicture);
                break;
            case 3:
                PictureMessage rightPicture = (PictureMessage) entity;
                try {
                    if (converView == null) {
                        holder = new ImageRightHolder();
                        converView = inflater.inflate(R.layout.xn_chatting_item_msg_image_right, null);
                        ((ImageRightHolder)holder).rlSendTime = (RelativeLayout)converView.findViewById(R.id.rl_rightimg_sendtime);
                        ((ImageRightHolder)holder).timeText = (TextView) converView.findViewById(R.id.tv_ri_sendtime);
                        ((ImageRightHolder)holder).imageView = (ImageView) converView.findViewById(R.id.i_tv_chatimage);
                        ((ImageRightHolder)holder).avatar = (CustomImageView)converView.findViewById(R.id.iv_ri_userhead);
                        ((ImageRightHolder)holder).emoticonView = (ImageView) converView.findViewById(R.id.r_chatemo);
                        ((ImageRightHolder)holder).progressBar = (ProgressBar) converView.findViewById(R.id.pb_imagei);
                        ((ImageRightHolder)holder).failIcon = (ImageView) converView.findViewById(R.id.iv_ri_falsei);
                        converView.setTag(holder);

                    } else { holder = (ImageRightHolder) converView.getTag(); }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadImage(1, rightPicture.userIconLocal, rightPicture.userIcon,
                        ((ImageRightHolder)holder).avatar, rightAvatar);
                bindTimeLayout(((ImageRightHolder)holder).rlSendTime, ((ImageRightHolder)holder).timeText, rightPicture, index);
                if(rightPicture.isEmotion == 1){
                	((ImageRightHolder)holder).emoticonView.setVisibility(View.VISIBLE);
                	((ImageRightHolder)holder).emoticonView.setImageResource(R.drawable.pic_icon);
                    ((ImageRightHolder) holder).imageView.setVisibility(View.GONE);
                	loadImage(2, rightPicture.pictureLocal, rightPicture.pictureSource,
                    		((ImageRightHolder)holder).emoticonView, R.drawable.pic_icon);
                }else{
                	((ImageRightHolder)holder).emoticonView.setVisibility(View.GONE);
                	((ImageRightHolder)holder).emoticonView.setImageResource(R.drawable.pic_icon);
                	((ImageRightHolder)holder).imageView.setVisibility(View.VISIBLE);
                	loadImage(2, rightPicture.pictureThumbLocal, rightPicture.pictureThumb,
                        ((ImageRightHolder)holder).imageView, R.drawable.pic_icon);
                }
                setImageClick(((ImageRightHolder)holder).imageView, rightPicture);

                bindSendStatus(rightPicture, ((ImageRightHolder)holder).progressBar, ((ImageRightHolder)holder).failIcon);
                break;
            //点击播放
            case 4:
                AudioMessage leftVoice = (AudioMessage) entity;
                try {
                    if (converView == null) {
                        holder = new VoiceLeftHolder();
                        converView = inflater.inflate(R.layout.xn_chatting_item_msg_voice_left, null);
                        ((VoiceLeftHolder)holder).rlSendTime = (RelativeLayout)converView.findViewById(R.id.rl_leftvoice_sendtime);
                        ((VoiceLeftHolder)holder).timeText = (TextView) converView.findViewById(R.id.tv_lv_sendtime);
                        ((VoiceLeftHolder)holder).nameText = (TextView) converView.findViewById(R.id.l_voice_uname);
                        ((VoiceLeftHolder)holder).voiceLayout = (RelativeLayout) converView.findViewById(R.id.i_tv_chatccl);
                        ((VoiceLeftHolder)holder).voiceIcon = (ImageView) converView.findViewById(R.id.iv_chatting_l);
                        ((VoiceLeftHolder)holder).avatar = (CustomImageView)converView.findViewById(R.id.iv_lv_userhead);
                        ((VoiceLeftHolder)holder).lengthText = (TextView) converView.findViewById(R.id.tv_length_l);
                        converView.setTag(holder);

                    } else { holder = (VoiceLeftHolder) converView.getTag(); }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((VoiceLeftHolder)holder).avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(avatarClickListener != null) {
                            avatarClickListener.onAvatarClick();
                        }
                    }
                });

                ((VoiceLeftHolder)holder).nameText.setText(leftVoice.userName);
                loadImage(1, leftVoice.userIconLocal, leftVoice.userIcon,
                        ((VoiceLeftHolder)holder).avatar, leftAvatar);
                bindTimeLayout(((VoiceLeftHolder)holder).rlSendTime, ((VoiceLeftHolder)holder).timeText, leftVoice, index);
                // Sets the bubble width from the duration before the click is bound; see
                // bindVoiceLength for the formula.
                bindVoiceLength(((VoiceLeftHolder)holder).voiceLayout, ((VoiceLeftHolder)holder).lengthText, leftVoice);
                
                Logger.log("点击播放语音", "0，left");
                // Type 4 selects the left-side animation and static icons for this row.
                bindVoiceClick(4, ((VoiceLeftHolder)holder).voiceLayout,
                        ((VoiceLeftHolder)holder).voiceIcon, leftVoice, index);
                break;
            case 5:
                AudioMessage rightVoice = (AudioMessage) entity;
                try {
                    if (converView == null) {
                        holder = new VoiceRightHolder();
                        converView = inflater.inflate(R.layout.xn_chatting_item_msg_voice_right, null);
                        ((VoiceRightHolder)holder).rlSendTime = (RelativeLayout)converView.findViewById(R.id.rl_rightvoice_sendtime);
                        ((VoiceRightHolder)holder).timeText = (TextView) converView.findViewById(R.id.tv_rv_sendtime);
                        ((VoiceRightHolder)holder).voiceLayout = (RelativeLayout) converView.findViewById(R.id.i_tv_chatcc);
                        ((VoiceRightHolder)holder).voiceIcon = (ImageView) converView.findViewById(R.id.iv_chatting_r);
                        ((VoiceRightHolder)holder).avatar = (CustomImageView)converView.findViewById(R.id.iv_rv_userhead);
                        ((VoiceRightHolder)holder).lengthText = (TextView) converView.findViewById(R.id.tv_length_r);
                        ((VoiceRightHolder)holder).progressBar = (ProgressBar) converView.findViewById(R.id.pb_voice);
                        ((VoiceRightHolder)holder).failIcon = (ImageView) converView.findViewById(R.id.iv_rv_false);
                        converView.setTag(holder);

                    } else { holder = (VoiceRightHolder) converView.getTag(); }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadImage(1, rightVoice.userIconLocal, rightVoice.userIcon,
                        ((VoiceRightHolder)holder).avatar, rightAvatar);
                bindVoiceLength(((VoiceRightHolder)holder).voiceLayout, ((VoiceRightHolder)holder).lengthText, rightVoice);
                bindTimeLayout(((VoiceRightHolder)holder).rlSendTime, ((VoiceRightHolder)holder).timeText, rightVoice, index);

                Logger.log("点击播放语音", "0，right");
                // Type 5 selects the right-side animation and static icons.
                bindVoiceClick(5, ((VoiceRightHolder)holder).voiceLayout,
                        ((VoiceRightHolder)holder).voiceIcon, rightVoice, index);
                bindSendStatus(rightVoice, ((VoiceRightHolder)holder).progressBar, ((VoiceRightHolder)holder).failIcon);
                break;
            case 6:
                PictureMessage leftGif = (PictureMessage) entity;
                try {
                    if (converView == null) {
                        holder = new GifLeftHolder();
                        converView = inflater.inflate(R.layout.xn_chatting_item_msg_gif_left, null);
                        ((GifLeftHolder) holder).rlSendTime = (RelativeLayout) converView.findViewById(R.id.rl_l_gif_sendtime);
                        ((GifLeftHolder) holder).timeText = (TextView) converView.findViewById(R.id.tv_l_gif_sendtime);
                        ((GifLeftHolder)holder).nameText = (TextView) converView.findViewById(R.id.l_gif_uname);
                        ((GifLeftHolder)holder).avatar = (ImageView) converView.findViewById(R.id.iv_l_gif_userhead);
                        ((GifLeftHolder)holder).pictureLayout = (RelativeLayout)converView.findViewById(R.id.rl_l_gif_picture);
                        ((GifLeftHolder)holder).webView = (WebView) converView.findViewById(R.id.wv_l_gif_picture);
                        // WebView settings and client are applied once per inflated view, not on
                        // each bind.
                        setupWebView(((GifLeftHolder)holder).webView);

                        converView.setTag(holder);

                    } else { holder = (GifLeftHolder) converView.getTag(); }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((GifLeftHolder)holder).avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(avatarClickListener != null) {
                            avatarClickListener.onAvatarClick();
                        }
                    }
                });

                ((GifLeftHolder)holder).webView.setVisibility(View.INVISIBLE);
                ((GifLeftHolder)holder).nameText.setText(leftGif.userName);
                loadImage(1, leftGif.userIconLocal, leftGif.userIcon,
                        ((GifLeftHolder)holder).avatar, leftAvatar);
                bindTimeLayout(((GifLeftHolder)holder).rlSendTime, ((GifLeftHolder)holder).timeText, leftGif, index);
                // GIFs load the full picture into the WebView with type 5, never the thumbnail.
                loadGifImage(5, leftGif.pictureLocal, leftGif.pictureSource,
                        ((GifLeftHolder)holder).webView, R.drawable.pic_icon);
                // Taps are read from raw touch events on the WebView instead of a click listener;
                // see setImageTouch.
                setImageTouch(((GifLeftHolder)holder).webView, leftGif);
                break;
            case 7:
                PictureMessage rightGif = (PictureMessage) entity;
                try {
                    if (converView == null) {
                        holder = new GifRightHolder();
                        converView = inflater.inflate(R.layout.xn_chatting_item_msg_gif_right, null);
                        ((GifRightHolder)holder).rlSendTime = (RelativeLayout)converView.findViewById(R.id.rl_r_gif_sendtime);
                        ((GifRightHolder)holder).timeText = (TextView) converView.findViewById(R.id.tv_r_gif_sendtime);
                        ((GifRightHolder) holder).progressBar = (ProgressBar) converView.findViewById(R.id.pb_r_gif_sending);
                        ((GifRightHolder) holder).failIcon = (ImageView) converView.findViewById(R.id.iv_r_gif_sendfailed);
                        ((GifRightHolder)holder).avatar = (ImageView) converView.findViewById(R.id.iv_rg_userhead);
                        ((GifRightHolder)holder).webView = (WebView) converView.findViewById(R.id.wv_r_gif_picture);
                        ((GifRightHolder)holder).pictureLayout = (RelativeLayout)converView.findViewById(R.id.rl_r_gif_picture);
                        setupWebView(((GifRightHolder)holder).webView);

                        converView.setTag(holder);

                    } else { holder = (GifRightHolder) converView.getTag(); }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((GifRightHolder)holder).webView.setVisibility(View.INVISIBLE);
                loadImage(1, rightGif.userIconLocal, rightGif.userIcon,
                        ((GifRightHolder)holder).avatar, rightAvatar);
                bindTimeLayout(((GifRightHolder)holder).rlSendTime, ((GifRightHolder)holder).timeText, rightGif, index);
                loadGifImage(5, rightGif.pictureLocal, rightGif.pictureSource,
                        ((GifRightHolder)holder).webView, R.drawable.pic_icon);
                setImageTouch(((GifRightHolder)holder).webView, rightGif);

                bindSendStatus(rightGif, ((GifRightHolder)holder).progressBar, ((GifRightHolder)holder).failIcon);
                break;
            case 8:
                final SystemMessage systemMsg = (SystemMessage) entity;
                // The evaluation form is used only for subType 517 outside viewMode 1. Every other
                // system message, and 517 in viewMode 1, becomes a plain text row.
                if (systemMsg.subType == 517 && (viewMode != 1)) {
                    // Both system layouts share view type 8. A recycled view is reused only when
                    // its tag holds the matching holder class; otherwise a fresh layout is
                    // inflated.
                    if(converView == null || !(converView.getTag() instanceof ValuationHolder)) {
                        converView = inflater.inflate(R.layout.xn_activity_valuationpage2, null);
                        holder = new ValuationHolder();
                        ((ValuationHolder)holder).veryUnsatisfiedText = (TextView) converView.findViewById(R.id.tv_veryunsatisfied);
                        ((ValuationHolder)holder).unsatisfiedText = (TextView) converView.findViewById(R.id.tv_unsatisfied);
                        ((ValuationHolder)holder).normalText = (TextView) converView.findViewById(R.id.tv_normal);
                        ((ValuationHolder)holder).satisfiedText = (TextView) converView.findViewById(R.id.tv_satisfied);
                        ((ValuationHolder)holder).verySatisfiedText = (TextView) converView.findViewById(R.id.tv_verysatisfied);
                        ((ValuationHolder)holder).solvingText = (TextView) converView.findViewById(R.id.tv_solving);
                        ((ValuationHolder)holder).unsolvedText = (TextView) converView.findViewById(R.id.tv_unsolved);
                        ((ValuationHolder)holder).solvedText = (TextView) converView.findViewById(R.id.tv_solved);

                        ((ValuationHolder)holder).veryUnsatisfiedIcon = (ImageView) converView.findViewById(R.id.iv_veryunsatisfied);
                        ((ValuationHolder)holder).unsatisfiedIcon = (ImageView) converView.findViewById(R.id.iv_unsatisfied);
                        ((ValuationHolder)holder).normalIcon = (ImageView) converView.findViewById(R.id.iv_normal);
                        ((ValuationHolder)holder).satisfiedIcon = (ImageView) converView.findViewById(R.id.iv_satisfied);
                        ((ValuationHolder)holder).verySatisfiedIcon = (ImageView) converView.findViewById(R.id.iv_verysatisfied);
                        ((ValuationHolder)holder).solvingIcon = (ImageView) converView.findViewById(R.id.iv_solving);
                        ((ValuationHolder)holder).unsolvedIcon = (ImageView) converView.findViewById(R.id.iv_unsolved);
                        ((ValuationHolder)holder).solvedIcon = (ImageView) converView.findViewById(R.id.iv_solved);

                        ((ValuationHolder)holder).valuationLayout = (RelativeLayout) converView.findViewById(R.id.rl_valuation2);
                        ((ValuationHolder)holder).veryUnsatisfiedLayout = (RelativeLayout) converView.findViewById(R.id.rl_veryunsatisfied);
                        ((ValuationHolder)holder).unsatisfiedLayout = (RelativeLayout) converView.findViewById(R.id.rl_unsatisfied);
                        ((ValuationHolder)holder).normalLayout = (RelativeLayout) converView.findViewById(R.id.rl_normal);
                        ((ValuationHolder)holder).satisfiedLayout = (RelativeLayout) converView.findViewById(R.id.rl_satisfied);
                        ((ValuationHolder)holder).verySatisfiedLayout = (RelativeLayout) converView.findViewById(R.id.rl_verysatisfied);
                        ((ValuationHolder)holder).top2Layout = (RelativeLayout) converView.findViewById(R.id.rl_top2);
                        ((ValuationHolder)holder).solveStatusLayout = (RelativeLayout) converView.findViewById(R.id.rl_solvestatus);

                        ((ValuationHolder)holder).solvingLayout = (RelativeLayout) converView.findViewById(R.id.rl_solving);
                        ((ValuationHolder)holder).unsolvedLayout = (RelativeLayout) converView.findViewById(R.id.rl_unsolved);
                        ((ValuationHolder)holder).solvedLayout = (RelativeLayout) converView.findViewById(R.id.rl_solved);
                        ((ValuationHolder)holder).supportEdit = (EditText) converView.findViewById(R.id.sdk_support2);
                        ((ValuationHolder)holder).submitButton = (Button) converView.findViewById(R.id.valuation_submit);

                        ((ValuationHolder)holder).supportEdit.addTextChangedListener(inputWatcher);

                        // These lists are adapter fields, rebuilt each time an evaluation layout
                        // is inflated. The updates and click listeners below read the fields, not
                        // the holder. Their order fixes the index: score n uses entry n-1.
                        satisfyIcons = new ArrayList<ImageView>();
                        satisfyIcons.add(((ValuationHolder) holder).veryUnsatisfiedIcon);
                        satisfyIcons.add(((ValuationHolder) holder).unsatisfiedIcon);
                        satisfyIcons.add(((ValuationHolder) holder).normalIcon);
                        satisfyIcons.add(((ValuationHolder) holder).satisfiedIcon);
                        satisfyIcons.add(((ValuationHolder) holder).verySatisfiedIcon);

                        satisfyTexts = new ArrayList<TextView>();
                        satisfyTexts.add(((ValuationHolder)holder).veryUnsatisfiedText);
                        satisfyTexts.add(((ValuationHolder)holder).unsatisfiedText);
                        satisfyTexts.add(((ValuationHolder)holder).normalText);
                        satisfyTexts.add(((ValuationHolder)holder).satisfiedText);
                        satisfyTexts.add(((ValuationHolder)holder).verySatisfiedText);

                        // Solve order is unsolved, solving, solved, which matches problemId 10, 20
                        // and 30 at indexes 0, 1 and 2.
                        solveIcons = new ArrayList<ImageView>();
                        solveIcons.add(((ValuationHolder) holder).unsolvedIcon);
                        solveIcons.add(((ValuationHolder) holder).solvingIcon);
                        solveIcons.add(((ValuationHolder) holder).solvedIcon);

                        solveTexts = new ArrayList<TextView>();
                        solveTexts.add(((ValuationHolder)holder).unsolvedText);
                        solveTexts.add(((ValuationHolder)holder).solvingText);
                        solveTexts.add(((ValuationHolder)holder).solvedText);

                        converView.setTag(holder);
                    }else {
                        holder = (ValuationHolder) converView.getTag();
                    }

                    //满意度设置
                    updateSatisfyViews(systemMsg.evaluateScore, satisfyIcons, satisfyTexts);
                    // Restores the stored problem state. A problemId other than 10, 20 or 30 shows
                    // all three options gray.
                    updateSolveViews(systemMsg.problemId, solveIcons, solveTexts);

                    ((ValuationHolder)holder).supportEdit.addTextChangedListener(inputWatcher);
                    // Restoring the shared text keeps what was typed across rebinds, such as those
                    // the score taps cause.
                    if(inputText != null) {
                        ((ValuationHolder)holder).supportEdit.setText(inputText);
                    }
                    // With solveStatusMode 0 only the score row and the proposal box remain visible.
                    if(session != null && session.solveStatusMode == 0) {
                        ((ValuationHolder)holder).top2Layout.setVisibility(View.GONE);
                        ((ValuationHolder)holder).solveStatusLayout.setVisibility(View.GONE);
                    }

                    ((ValuationHolder)holder).verySatisfiedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v){
                            // Scores 5, 4 and 3 set isClosed false, which hides the proposal box;
                            // scores 2 and 1 set it true, which shows it. notifyDataSetChanged
                            // rebinds the row, so the visibility check further down applies the
                            // change.
                            systemMsg.evaluateScore = 5;
                            updateSatisfyViews(systemMsg.evaluateScore, satisfyIcons, satisfyTexts);
                            systemMsg.isClosed = false;
                            notifyDataSetChanged();
                        }
                    });

                    ((ValuationHolder)holder).satisfiedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v){
                            systemMsg.evaluateScore = 4;
                            updateSatisfyViews(systemMsg.evaluateScore, satisfyIcons, satisfyTexts);
                            systemMsg.isClosed = false;
                            notifyDataSetChanged();
                        }
                    });

                    ((ValuationHolder)holder).normalLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v){
                            systemMsg.evaluateScore = 3;
                            updateSatisfyViews(systemMsg.evaluateScore, satisfyIcons, satisfyTexts);
                            systemMsg.isClosed = false;
                            notifyDataSetChanged();
                        }
                    });

                    ((ValuationHolder)holder).unsatisfiedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v){
                            systemMsg.evaluateScore = 2;
                            updateSatisfyViews(systemMsg.evaluateScore, satisfyIcons, satisfyTexts);
                            systemMsg.isClosed = true;
                            notifyDataSetChanged();
                        }
                    });

                    ((ValuationHolder)holder).veryUnsatisfiedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v){
                            systemMsg.evaluateScore = 1;
                            updateSatisfyViews(systemMsg.evaluateScore, satisfyIcons, satisfyTexts);
                            systemMsg.isClosed = true;
                            notifyDataSetChanged();
                        }
                    });

                    //问题解决设置
                    ((ValuationHolder)holder).solvedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Solve choices store problemId (30 solved, 20 solving, 10 unsolved)
                            // and repaint only the three options. No rebind is requested because
                            // no other view in the row depends on it.
                            systemMsg.problemId = 30;
                            updateSolveViews(systemMsg.problemId, solveIcons, solveTexts);
                        }
                    });

                    ((ValuationHolder)holder).solvingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            systemMsg.problemId = 20;
                            updateSolveViews(systemMsg.problemId, solveIcons, solveTexts);
                        }
                    });

                    ((ValuationHolder)holder).unsolvedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            systemMsg.problemId = 10;
                            updateSolveViews(systemMsg.problemId, solveIcons, solveTexts);
                        }
                    });

                    // The submit listener is bound to this message, so the score, problemId and
                    // text it sends are those of the row on screen.
                    bindSubmit(((ValuationHolder) holder).submitButton, ((ValuationHolder)  holder).supportEdit, systemMsg);

                    // isClosed alone drives the box: it is visible after a score of 1 or 2 and
                    // hidden otherwise.
                    if(systemMsg.isClosed) {
                        ((ValuationHolder)holder).supportEdit.setVisibility(View.VISIBLE);
                    } else {
                        ((ValuationHolder)holder).supportEdit.setVisibility(View.GONE);
                    }

                    // After submit the whole form is locked: every option and the box are
                    // disabled, and the button shows the already-evaluated text. With no saved
                    // proposal, session.evaluationHint becomes the box's hint.
                    if (systemMsg.isResolved) {
                        ((ValuationHolder)holder).verySatisfiedLayout.setClickable(false);
                        ((ValuationHolder)holder).satisfiedLayout.setClickable(false);
                        ((ValuationHolder)holder).normalLayout.setClickable(false);
                        ((ValuationHolder)holder).unsatisfiedLayout.setClickable(false);
                        ((ValuationHolder)holder).veryUnsatisfiedLayout.setClickable(false);

                        ((ValuationHolder)holder).solvedLayout.setClickable(false);
                        ((ValuationHolder)holder).solvingLayout.setClickable(false);
                        ((ValuationHolder)holder).unsolvedLayout.setClickable(false);

                        ((ValuationHolder)holder).supportEdit.setEnabled(false);

                        ((ValuationHolder) holder).submitButton.setBackground(context.getResources().getDrawable(R.drawable.valuation_unpress));
                        ((ValuationHolder) holder).submitButton.setText(context.getResources().getString(R.string.xnchatui_evaluation_submit));
                        ((ValuationHolder) holder).submitButton.setClickable(false);

                        ((ValuationHolder) holder).supportEdit.clearFocus();
                        ((ValuationHolder) holder).supportEdit.removeTextChangedListener(inputWatcher);

                        if (systemMsg.proposal != null) {
                            ((ValuationHolder)holder).supportEdit.setText(systemMsg.proposal);
                        } else {
                            if (session != null && session.evaluationHint != null) {
                                ((ValuationHolder)holder).supportEdit.setHint(session.evaluationHint);
                            }
                        }
                    } else {
                        ((ValuationHolder)holder).verySatisfiedLayout.setClickable(true);
                        ((ValuationHolder)holder).satisfiedLayout.setClickable(true);
                        ((ValuationHolder)holder).normalLayout.setClickable(true);
                        ((ValuationHolder)holder).unsatisfiedLayout.setClickable(true);
                        ((ValuationHolder)holder).veryUnsatisfiedLayout.setClickable(true);

                        ((ValuationHolder)holder).solvedLayout.setClickable(true);
                        ((ValuationHolder)holder).solvingLayout.setClickable(true);
                        ((ValuationHolder)holder).unsolvedLayout.setClickable(true);

                        ((ValuationHolder)holder).supportEdit.setEnabled(true);

                        ((ValuationHolder) holder).submitButton.setBackground(context.getResources().getDrawable(R.drawable.valuation_pressed_style));
                        ((ValuationHolder) holder).submitButton.setText(context.getResources().getString(R.string.xnchatui_submit));
                        ((ValuationHolder) holder).submitButton.setClickable(true);

                        ((ValuationHolder)holder).supportEdit.requestFocusFromTouch();
                        ((ValuationHolder)holder).supportEdit.requestFocus();
                    }
                } else {
                    // Plain system rows inflate their own layout whenever the recycled view
                    // carries a different holder, such as one from the evaluation form.
                    if (converView == null || !(converView.getTag() instanceof SystemMsgHolder)) {
                        holder = new SystemMsgHolder();
                        converView = inflater.inflate(R.layout.xn_chatting_item_msg_system, null);
                        ((SystemMsgHolder) holder).timeText = (TextView) converView.findViewById(R.id.tv_systemmsg_sendtime);
                        ((SystemMsgHolder) holder).contentText = (TextView) converView.findViewById(R.id.tv_systemmsg_text);
                        converView.setTag(holder);

                    } else { holder = (SystemMsgHolder) converView.getTag(); }

                    // Plain system rows never show a time; the view is hidden on every bind.
                    if (((SystemMsgHolder) holder).timeText != null) {
                        ((SystemMsgHolder) holder).timeText.setVisibility(View.GONE);
                    }

                    String content = systemMsg.getDisplayText();
                    // Blank display text hides the content view. A recycled row hidden earlier is
                    // made visible again before new text is set.
                    if (content == null || content.trim().length() <= 0) {
                        if ( ((SystemMsgHolder) holder).contentText != null) {
                            ((SystemMsgHolder) holder).contentText.setVisibility(View.GONE);
                        }
                    } else {
                        if (((SystemMsgHolder) holder).contentText != null && ((SystemMsgHolder) holder).contentText.getVisibility() == View.GONE) {
                            ((SystemMsgHolder) holder).contentText.setVisibility(View.VISIBLE);
                        }
                        ((SystemMsgHolder) holder).contentText.setText(content);
                    }
                }
                break;
            case 9:
            case 10:
                RichTextMessage groupEntity = (RichTextMessage) entity;
                try {
                    if (converView == null) {
                        // Types 9 and 10 both land here and reuse the right text layout. The plain
                        // text view is hidden and the card block shown, and the fallback avatar is
                        // leftAvatar.
                        holder = new CardRightHolder();
                        converView = inflater.inflate(R.layout.xn_chatting_item_msg_text_right, null);
                        ((CardRightHolder)holder).rlSendTime = (RelativeLayout)converView.findViewById(R.id.rl_righttext_sendtime);
                        ((CardRightHolder)holder).timeText = (TextView) converView.findViewById(R.id.tv_rt_sendtime);
                        ((CardRightHolder)holder).contentText = (TextView) converView.findViewById(R.id.sdk_tv_chatcontent);
                        ((CardRightHolder)holder).avatar = (CustomImageView)converView.findViewById(R.id.iv_rt_userhead);

                        ((CardRightHolder)holder).grayLine = converView.findViewById(R.id.gray_line);
                        ((CardRightHolder)holder).foreText = (TextView)converView.findViewById(R.id.foreText);
                        ((CardRightHolder)holder).cardTitle = (TextView)converView.findViewById(R.id.cardTitle);
                        ((CardRightHolder)holder).cardImage = (ImageView)converView.findViewById(R.id.cardImg);
                        ((CardRightHolder)holder).copyUrlLayout = (LinearLayout) converView.findViewById(R.id.copyurl);
                        ((CardRightHolder)holder).cardLayout = (RelativeLayout) converView.findViewById(R.id.xncard);
                        ((CardRightHolder)holder).cardDescription = (TextView) converView.findViewById(R.id.cardDescription);
                        converView.setTag(holder);

                    } else { holder = (CardRightHolder) converView.getTag(); }
                    ((CardRightHolder)holder).contentText.setVisibility(View.GONE);
                    ((CardRightHolder)holder).cardLayout.setVisibility(View.VISIBLE);

                    loadImage(1, groupEntity.userIconLocal, groupEntity.userIcon,
                            ((CardRightHolder)holder).avatar, leftAvatar);
                    bindTimeLayout(((CardRightHolder)holder).rlSendTime, ((CardRightHolder)holder).timeText, groupEntity, index);

                    // The gray line and the fore text end up hidden whether a description exists
                    // or not.
                    if(TextUtils.isEmpty(groupEntity.description)) {
                        ((CardRightHolder) holder).grayLine.setVisibility(View.GONE);
                        ((CardRightHolder) holder).foreText.setVisibility(View.GONE);
                    } else {
                        ((CardRightHolder) holder).grayLine.setVisibility(View.GONE);
                        ((CardRightHolder) holder).foreText.setVisibility(View.GONE);
                    }

                    // Tapping the card opens the in-app explorer on linkUrl.
                    bindExplorerLink(( (CardRightHolder)holder ).cardLayout, groupEntity.linkUrl);

                    // The card image URL serves as both local path and source, with the failed
                    // drawable as fallback.
                    loadImage(4, groupEntity.imageUrl, groupEntity.imageUrl,
                            ((CardRightHolder)holder).cardImage, R.drawable.failed)  ;

                    // A missing title or description is set INVISIBLE, which keeps its space in
                    // the card, unlike GONE.
                    if(!TextUtils.isEmpty(groupEntity.title)) {
                        ((CardRightHolder) holder).cardTitle.setVisibility(View.VISIBLE);
                        ((CardRightHolder) holder).cardTitle.setText(groupEntity.title);
                    } else {
                        ((CardRightHolder) holder).cardTitle.setVisibility(View.INVISIBLE);
                    }

                    if(!TextUtils.isEmpty(groupEntity.description)) {
                        ((CardRightHolder) holder).cardDescription.setVisibility(View.VISIBLE);
                        ((CardRightHolder) holder).cardDescription.setText(groupEntity.description);
                    } else {
                        ((CardRightHolder) holder).cardDescription.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 12:
            case 11:
                // Types 11 and 12 both use the left video layout, whichever side the sender is on.
                VideoMessage videoEntity = (VideoMessage) entity;
                Log.i("pictest", "222 vedio, local: " + videoEntity.localPath + "; url: " + videoEntity.remoteUrl);
                VideoLeftHolder videoLeftHolder = null;
                try {
                    if (converView == null) {
                        videoLeftHolder = new VideoLeftHolder();
                        converView = inflater.inflate(
                                R.layout.xn_chatting_item_msg_video_left, null);
                        videoLeftHolder.timeText = (TextView) converView.findViewById(R.id.tv_lv_sendtime);
                        videoLeftHolder.thumbView = (ImageView) converView.findViewById(R.id.left_vv);
                        videoLeftHolder.avatar = (CustomImageView)converView.findViewById(R.id.iv_lv_userhead);
                        converView.setTag(videoLeftHolder);

                    } else {
                        videoLeftHolder = (VideoLeftHolder) converView.getTag();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                videoLeftHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(avatarClickListener != null) {
                            avatarClickListener.onAvatarClick();
                        }
                    }
                });
                loadImage(1, videoEntity.userIconLocal, videoEntity.userIcon,
                videoLeftHolder.avatar, leftAvatar);
                // The thumbnail comes from localPath and remoteUrl, with the default video picture
                // as fallback. videoUrl is only read when the thumbnail is tapped.
                loadImage(2, videoEntity.localPath, videoEntity.remoteUrl,
                videoLeftHolder.thumbView, R.drawable.video_pic_default);

                // The video layout has no time container, so bindTime toggles the text view
                // itself.
                bindTime(videoLeftHolder.timeText, videoEntity, index);

                bindVideoClick(videoLeftHolder.thumbView, videoEntity);
                break;
            default:
                // A message of a type without a row of its own (such as a stored file message)
                // takes an empty row; the list cannot take none.
                converView = new View(context);
                break;
        }

        return converView;
    }

    /**
     * 点击播放视频
     */
    private void bindVideoClick(ImageView v, final VideoMessage videoEntity) {
        Logger.log("视频播放，videoEntity.videourl== " + videoEntity.videoUrl);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local file name comes from the MD5 hex of videoUrl, or from msgId when there
                // is no URL. For example, msgId m1 with no URL gives storageDir + video/m1.mp4.
                // Both the URL, possibly null, and this path are passed to the player.
                String videoPath;
                String videoUrl = videoEntity.videoUrl;
                if(videoUrl != null) {
                    videoPath = ChatUtils.storageDir + "video/" + Md5Helper.md5Hex(videoUrl) + ".mp4";
                } else {
                    videoPath = ChatUtils.storageDir + "video/" + videoEntity.msgId + ".mp4";
                }
                Log.i("vtest", "ChatMsgAdapter # onClick # localPath: " + videoPath + "; vedioUrl: " + videoUrl);
                Intent intent = new Intent(context, XNVideoPlayer.class);
                intent.putExtra("videourl", videoUrl);
                intent.putExtra("localpath", videoPath);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Maps a message to a row type: msgType 1 gives 0/1, 2 gives 2, 3, 6 or 7, 6 gives 4/5, 5
     * gives 8, 7 gives 9/10 and 8 gives 11/12. getView casts by these types, so each msgType must
     * carry the matching message class.
     */
    private int getMessageType(List<BaseMessage> entities, int i) {
        BaseMessage entity = entities.get(i);
        PictureMessage picture;
        switch (entity.msgType) {
            case 1:
                // viewMode 0 puts marker senders in the first type of the pair and everyone else
                // in the second; viewMode 1 swaps them. The same flip applies to audio, video and
                // cards below.
                if (viewMode == 0) {
                    return entity.userId.contains("_ISME9754_T2D_") ? 0 : 1;
                } else if (viewMode == 1) {
                    return entity.userId.contains("_ISME9754_T2D_") ? 1 : 0;
                }
                break;
            case 2:
                picture = (PictureMessage) entity;

                // viewMode 0 pictures. Marker senders get 6 (GIF) when pictureSource is non-blank
                // and either pictureType is gif or it is an emoticon whose source ends with gif;
                // otherwise they get 2. Other senders get 7 when a non-blank pictureLocal ends
                // with gif, or when there is no local path and pictureType is gif; otherwise 3.
                // Example: an unmarked sender with local /x/a.gif gets 7. The endsWith test
                // matches case, so a.GIF counts as static.
                if (viewMode == 0) {
                    return entity.userId.contains("_ISME9754_T2D_") ?
                            (picture.pictureSource != null && picture.pictureSource.trim().length() != 0) ?
                            ( "gif".equals(picture.pictureType) ? 6 :
                            (picture.isEmotion == 1 ? (picture.pictureSource.endsWith("gif") ? 6 : 2): 2) )
                            : 2
                            : (picture.pictureLocal != null && picture.pictureLocal.trim().length() != 0) ?
                            (picture.pictureLocal.endsWith("gif") ? 7 : 3)
                            : ( "gif".equals(picture.pictureType) ? 7 : 3);
                } else if (viewMode == 1) {
                    // viewMode 1 pictures. Marker senders get 7 only when a non-blank local path
                    // ends with gif, otherwise 3. Other senders get 6 when pictureType is gif,
                    // otherwise 2.
                    return entity.userId.contains("_ISME9754_T2D_") ?
                            (picture.pictureLocal != null && picture.pictureLocal.trim().length() != 0) ?
                            (picture.pictureLocal.endsWith("gif") ? 7 : 3)
                            : 3
                            : ("gif".equals(picture.pictureType) ? 6 : 2);
                }
                break;
            case 6:
                if (viewMode == 0) {
                    return entity.userId.contains("_ISME9754_T2D_") ? 4 : 5;
                } else if (viewMode == 1) {
                    return entity.userId.contains("_ISME9754_T2D_") ? 5 : 4;
                }
                break;
            case 5:
                // System messages always map to 8, whatever the viewMode and sender.
                return 8;
            case 8:
                if(viewMode == 0){
                    return entity.userId.contains("_ISME9754_T2D_") ? 11 : 12;
                }else if(viewMode == 1){
                    return entity.userId.contains("_ISME9754_T2D_") ? 12 : 11;
                }
                break;
            case 7:
                if (viewMode == 0) {
                    return entity.userId.contains("_ISME9754_T2D_") ? 9 : 10;
                } else if (viewMode == 1) {
                    return entity.userId.contains("_ISME9754_T2D_") ? 10 : 9;
                }
                break;
            // An unknown msgType gives -1, and so does any sided type when viewMode is neither 0
            // nor 1, through the break and the final return. getView turns -1 into an empty view.
            default:
                return -1;
        }
        return -1;
    }

    /**
     * Status 6 leaves both indicators untouched. Statuses 0 and 1 show the progress bar, 2 hides
     * both and 3 shows the failure icon. Any other value leaves whatever the recycled row showed
     * last.
     */
    private void bindSendStatus(final BaseMessage msg, final ProgressBar progressBar, final ImageView failIcon) {
        if (msg != null && progressBar != null && failIcon != null && msg.sendStatus != 6) {
            switch (msg.sendStatus) {
                case 0:
                    progressBar.setVisibility(View.VISIBLE);
                    failIcon.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    progressBar.setVisibility(View.VISIBLE);
                    failIcon.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    progressBar.setVisibility(View.INVISIBLE);
                    failIcon.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    progressBar.setVisibility(View.INVISIBLE);
                    failIcon.setVisibility(View.VISIBLE);
                    failIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The retry marks the message isDeleted and resends it under the
                            // session id from ChatManager, not the adapter's session field. It
                            // then switches to the progress bar at once, without waiting for a
                            // rebind.
                            msg.isDeleted = true;
                            MessageSender.getInstance().resend(ChatManager.getInstance().getCurrentSessionId(), msg);

                            progressBar.setVisibility(View.VISIBLE);
                            failIcon.setVisibility(View.INVISIBLE);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The remote URL is preferred as the source, and the local path is used as the source only
     * when no URL is set; the local path is always passed as well. defaultRes fills both fallback
     * resource arguments.
     */
    private void loadImage(int type, String localPath, String remoteUrl, ImageView imageView, int defaultRes) {
        String source = (remoteUrl == null ?  localPath : remoteUrl );
        // type is passed straight through. In this adapter 1 is for avatars, 2 for pictures and
        // video thumbnails, 4 for card images and 5 for GIFs in WebViews. The null slot is the
        // WebView target, which only loadGifImage fills.
        ImageLoader.getInstance(context).loadImage(type, localPath, source, imageView, null, defaultRes, defaultRes, null);
    }

    private void setupWebView(final WebView webView) {
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            // Wide viewport with overview mode scales the loaded page to the width of the view.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // The WebView's own cache is bypassed on every load.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Visibility returns 200 ms after any page finishes, the initial about:blank
                    // included. The runnable targets this WebView even if the row was rebound in
                    // the meantime.
                    webView.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                             webView.setVisibility(View.VISIBLE);
                        }
                    },200);
                    super.onPageFinished(view, url);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links inside the page load in the same WebView rather than being handed to
                    // another app.
                    view.loadUrl(url);
                    return true;
                }
            });
            // Starts on a blank page until loadGifImage supplies the real content.
            webView.loadUrl("about:blank");
        }
    }

    /**
     * 加载GIF图
     */
    private void loadGifImage(int type, String localPath, String url, WebView wv, int defaultImageRes) {
        if (wv != null) {
            // The WebView is the target and no ImageView is given; both fallback resource
            // arguments are 0.
            ImageLoader.getInstance(context).loadImage(type, localPath, url,
                    null, wv, 0, 0, null);
        }
    }

    private void setImageTouch(final WebView wv, final PictureMessage message) {

        if (wv == null || message == null) {
            return;
        }
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Press and release times go into adapter fields shared by all GIF rows,
                        // so only the latest pair counts.
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Example: release 800 ms after the press gives 800 ≤ 1000 and opens the
                        // viewer; a 1500 ms press does not.
                        touchUpTime = System.currentTimeMillis();
                        // a short tap opens the picture viewer
                        if (touchUpTime - touchDownTime <= 1000) {
                            Intent i = new Intent(context, ShowPictureActivity.class);
                            // Each blank value is sent as unknown, so the viewer always gets all
                            // three extras.
                            if (message.pictureType == null || message.pictureType.trim().length() == 0) {
                                i.putExtra("picturetype", "unknown");
                            } else {
                                i.putExtra("picturetype", message.pictureType);
                            }

                            if (message.pictureSource == null || message.pictureSource.trim().length() == 0) {
                                i.putExtra("picturesource", "unknown");
                            } else {
                                i.putExtra("picturesource", message.pictureSource);
                            }

                            if (message.pictureLocal == null || message.pictureLocal.trim().length() == 0) {
                                i.putExtra("picturelocal", "unknown");
                            } else {
                                i.putExtra("picturelocal", message.pictureLocal);
                            }

                            context.startActivity(i);
                        }
                        default:
                        break;
                    }
                // Returning false leaves the touch to the WebView, which still handles it.
                return false;
            }
        });
    }

    private void setImageClick(ImageView image, final   PictureMessage message) {
        if (image == null || message == null) {
            return;
        }
        // Same three extras as the GIF tap, with unknown for blank values, but triggered by an
        // ordinary click.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLog.log("点击", "图片2");
                Intent i = new Intent(context, ShowPictureActivity.class);
                if (message.pictureType == null || message.pictureType.trim().length() == 0) {
                    i.putExtra("picturetype", "unknown");
                } else {
                    i.putExtra("picturetype", message.pictureType);
                }

                if (message.pictureSource == null || message.pictureSource.trim().length() == 0) {
                    i.putExtra("picturesource", "unknown");
                } else {
                    i.putExtra("picturesource", message.pictureSource);
                }

                if (message.pictureLocal == null || message.pictureLocal.trim().length() == 0) {
                    i.putExtra("picturelocal", "unknown");
                } else {
                    i.putExtra("picturelocal", message.pictureLocal);
                }
                context.startActivity(i);
            }
        });
    }

    /**
     * 绑定时间显示与否
     */
    private void bindTimeLayout(RelativeLayout layoutTime, TextView textTime, BaseMessage entity, int i) {
        if (textTime == null || entity == null) {
            return;
        }
        // The absolute index decides whether a time is shown: first window row, or a gap from the
        // previous message.
        String time = formatTime(entity.timestamp + "", i, messages);
        if (time != null && time.trim().length() != 0) {
            // When a container layout exists, only its visibility is toggled and the text view's
            // own visibility is left alone. Otherwise the text view itself is toggled.
            if (layoutTime != null) {
                layoutTime.setVisibility(View.VISIBLE);
            } else {
                textTime.setVisibility(View.VISIBLE);
            }
            textTime.setText(time);
        } else {
            textTime.setText(time);
            if (layoutTime != null) {
                layoutTime.setVisibility(View.GONE);
            } else {
                textTime.setVisibility(View.GONE);
            }
        }
    }

    private void bindTime(TextView tv_sendtime, BaseMessage entity, int i) {
        if (tv_sendtime == null || entity == null) {
            return;
        }
        // Same rule as bindTimeLayout, for rows that have a bare time view.
        String time = formatTime(entity.timestamp + "", i, messages);
        if (time != null && time.trim().length() != 0) {
            tv_sendtime.setVisibility(View.VISIBLE);
            tv_sendtime.setText(time);
        } else {
            tv_sendtime.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String formatTime(String time, int i, List<BaseMessage> messages) {
        if (messages == null) { return null; }
        if (i < 0) { return null; }

        // The previous message is taken from the whole list, even when it lies just before the
        // visible window. The first message of the list has none.
        BaseMessage aboveEntity = (i == 0 ? null : messages.get(i - 1));
        long timeAbove = 0;
        if (aboveEntity != null) {
            timeAbove = aboveEntity.timestamp;
        }
        // time is the message timestamp in milliseconds, passed as a string by the bind methods.
        long timeCurrent = Long.parseLong(time);
        // show the time for the first visible item or after a gap of 30 seconds
        if (i == getFirstIndex() || (timeAbove != 0 && timeCurrent - timeAbove >= 30000)) {
            String currentTime = null;
            Long timestamp = Long.parseLong(time);
            currentTime = new SimpleDateFormat("MM-dd HH:mm").format(new Date(timestamp));
            // substring(3, 6) of MM-dd HH:mm keeps the two day digits and the following space;
            // 05-14 09:30 gives "14 ".
            String currentTimeTmp = currentTime.substring(3, 6);
            try {
                // When the server time has the same day, only HH:mm is shown. If the server time
                // is missing or not a number, the exception is printed and the full MM-dd HH:mm is
                // kept.
                String serverTimeString = ConfigStore.getServerTime();
                long serverTimestamp = Long.parseLong(serverTimeString);
                String currentServerDate = new SimpleDateFormat(
                        "MM-dd HH:mm").format(new Date(serverTimestamp));

                String currentDate = currentServerDate.substring(3, 6);
                if (currentTimeTmp.equals(currentDate)) {
                    currentTime = new SimpleDateFormat("HH:mm").format(new Date(timestamp));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return currentTime;
        }
        return null;
    }

    private void bindVoiceLength(RelativeLayout layout, TextView tv_time, AudioMessage entity) {
        if (layout == null || tv_time == null || entity == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // A zero duration leaves whatever width the recycled row had.
        if (entity.duration != 0) {
            // Durations of 60 and above are clamped to 60 on the message itself.
            if (entity.duration >= 60) {
                entity.duration = 60;
            }
            int minValue = 60;
            int screen_width = ChatUtils.getScreenSize(context)[0];

            // The width in dp is 60 plus 40% of the screen width times duration/60. Example: a 360
            // dp screen and 30 seconds give 360 × 0.4 × 0.5 = 72, so the bubble is 132 dp wide,
            // then converted back to pixels.
            int length =  (int)(ChatUtils.pxToDp(context, screen_width) * 8.0f / 20.0f * (entity.duration / 60.0f)) +
                    minValue;

            layoutParams.width = ChatUtils.dpToPx(context, length);
            layout.setLayoutParams(layoutParams);
        }
        // The seconds label appears only when the duration is known and audioUrl is an http or
        // https URL; otherwise it is cleared.
        if (entity.duration != 0 && URLUtil.isNetworkUrl(entity.audioUrl)) {
            tv_time.setText(entity.duration + "″ ");
        } else {
            tv_time.setText("");

        }
    }

    /**
     * 点击播放语音
     */
    private void bindVoiceClick(final int voiceType, RelativeLayout voiceLayout, final ImageView voiceIcon,
            final AudioMessage entity, final int position) {
        if (voiceLayout == null || voiceIcon == null || entity == null) {
            return;
        }

        final String url = entity.audioUrl;
        final String fileName = entity.msgId + ".amr";
        String localPath;
        // Without an audio URL the message's own local path is used. With one, the clip is
        // expected at xn_audio_dir plus msgId.amr, where a download also stores it.
        if (url == null || url.trim().length() == 0) {
            localPath = entity.localPath;
        } else {
            localPath = ConfigStore.getValues().get("xn_audio_dir") + fileName;
        }
        Logger.log("点击播放语音", "1，downloadlocaldir=" + localPath );
        final String finalLocalPath = localPath;
        // A row whose clip is not the playing one gets its static icon, which also clears a
        // recycled row's animation. The row of the playing clip restarts the animation on its own
        // icon and becomes animView, so stopping and completion update the view that shows the
        // clip now.
        if (!playingPath.equals(finalLocalPath)) {
            if (voiceType == 5) {
                voiceIcon.setImageResource(R.drawable.qz);
            } else if (voiceType == 4) {
                voiceIcon.setImageResource(R.drawable.df3);
            }
        } else {
            if (isPlaying) {
                if (voiceType == 5) {
                    voiceIcon.setImageResource(R.drawable.voice_anim);
                } else if (voiceType == 4) {
                    voiceIcon.setImageResource(R.drawable.voice_leftanim);
                }
                AnimationDrawable animationDrawable = (AnimationDrawable) voiceIcon.getDrawable();
                animationDrawable.start();

                animDrawable = animationDrawable;
                animView =  voiceIcon;
            }
        }
        voiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the row that is playing stops it. Any other tap plays this clip,
                // trying in order: an existing file at the message's localPath, then a path cached
                // from an earlier download, then a fresh download.
                if (isPlaying && playingPosition == position) {
                	stopVoice(voiceType);
                } else {
                    playingPosition = position;
                    if (entity.localPath != null && entity.localPath.trim().length() != 0
                            && new File(entity.localPath).exists()) {
                        playVoice(voiceType, entity.localPath, voiceIcon);
                    } else if (localPathMap.containsKey(url)) {
                        playVoice(voiceType, localPathMap.get(url), voiceIcon);
                    } else {
                        // After the download completes, the URL is cached against the target path
                        // and playback starts from it.
                        AudioDownloadTask audioDownloadTask = new AudioDownloadTask(
                                new AudioDownloadTask.AudioDownloadCallback() {
                            @Override
                            public void onComplete() {
                                ChatMsgAdapter.this.localPathMap.put(url, finalLocalPath);
                                playVoice(voiceType, finalLocalPath, voiceIcon);
                            }
                        });
                        audioDownloadTask.execute(url, fileName);
                    }
                }
            }
        });
    }

    public void stopVoice(int voiceType) {
        // Does nothing unless isPlaying. The static icon follows the voiceType argument (qz for 5,
        // df3 for 4) and goes on the stored animView.
        if (isPlaying ) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            isPlaying = false;
            animDrawable.stop();

            if (voiceType == 5) {
                animView.setImageResource(R.drawable.qz);
            } else if (voiceType == 4) {
                animView.setImageResource(R.drawable.df3);
            }
        }
    }

    public void stopCurrentVoice() {
        // Passes the side of the last started clip, so its icon gets the matching static image.
        stopVoice(playingType);
    }

    private void playVoice(final int voiceType, String localPath, ImageView voiceIcon) {
        if (voiceIcon == null || localPath == null) {
            return;
        }
        // Stops any clip still playing before this one starts.
        stopVoice(voiceType);
        ConfigStore.init(context);

        if (voiceType == 5) {
            voiceIcon.setImageResource(R.drawable.voice_anim);
        } else if (voiceType == 4) {
            voiceIcon.setImageResource(R.drawable.voice_leftanim);
        }
        // The drawables set just above are animation lists, and the cast relies on that.
        AnimationDrawable animationDrawable = (AnimationDrawable) voiceIcon.getDrawable();
        animationDrawable.start();

        try {
            // prepare runs synchronously on the calling thread before start.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(localPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Playback state is stored only after start succeeds, so a failure leaves the previous
            // path, view and side in place.
            isPlaying = true;
            playingPath = localPath;
            animView = voiceIcon;
            animDrawable = animationDrawable;
            playingType = voiceType;

            // On completion, the animation stored at that moment is stopped and the icon reset by
            // this clip's side.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isPlaying) {
                        isPlaying = false;
                    }
                    animDrawable.stop();
                    if (voiceType == 5) {
                        animView.setImageResource(R.drawable.qz);
                    } else if (voiceType == 4) {
                        animView.setImageResource(R.drawable.df3);
                    }
                }
            });

        } catch (Exception e) {
            Logger.log("Exception ", e.toString());
            // A failure to play stops the stored animation and puts the qz image on the stored
            // view. The toast appears only if that cleanup itself throws.
            try {
                if (animDrawable != null) {
                    animDrawable.stop();
                }
                if (animView != null) {
                    animView.setImageResource(R.drawable.qz);
                }

            } catch (Exception ex) {
                Logger.log("Exception ", ex.toString());
                Toast.makeText(context, context.getResources().getString(R.string.xn_toast_filempty), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 长按复制文本
     */
    private void setCopyLongClick(TextView contentText, final int viewSide, final int position) {
        if (contentText == null) {
            return;
        }
        contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                showCopyPopup(context, v, viewSide, position);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    private void showCopyPopup(final Context context, final View entry, final int viewSide, final int position) {
        if (entry == null) {
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(
                R.layout.xn_popupwindow_copy, null);
        final PopupWindow popupWindow = new PopupWindow(v,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background drawable, so a tap outside dismisses
        // the popup.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        entry.getLocationOnScreen(location);
        // Measured with unspecified specs to get the popup's size before it is shown.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int entryHeight = v.getMeasuredHeight();
        int entryWidth = v.getMeasuredWidth();

        int x = 0;
        int y = location[1];
        if (viewSide == 0) {
            // Centers the popup over the text. Example: text at x=100 with width 200 and a popup
            // 80 wide gives 100 - 40 + 100 = 160. Both sides use the same formula.
            x = location[0] - entryWidth / 2 + entry.getWidth() / 2;
        } else if (viewSide == 1) {
            x = location[0] - entryWidth / 2 + entry.getWidth() / 2;
        }
        // The popup sits above the text's top edge by four fifths of its own height; a 50 px popup
        // gives y = top - 40, overlapping the text by 10 px.
        y = location[1] - entryHeight * 4 / 5;

        popupWindow.showAtLocation(entry, Gravity.LEFT | Gravity.TOP, x, y);
        Button copy = (Button) v.findViewById(R.id.btn_copytext);

        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying a different message first resets the previously copied view to its plain
                // string, which drops its spans.
                if (copyPosition != position) {
                    if (lastCopiedText != null) {
                        String lastText = lastCopiedText.getText().toString();
                        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(lastText);
                        BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(
                                R.color.xn_transparent);
                        ssBuilder.setSpan(backgroundColorSpan, 0, lastText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        lastCopiedText.setText(lastText);
                    }
                }

                // The copied view is recoloured red over its whole text, while the clipboard
                // receives the trimmed plain string.
                String currentText = ((TextView)entry).getText().toString();
                SpannableStringBuilder currSsBuilder = new SpannableStringBuilder(currentText);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.xn_red));
                currSsBuilder.setSpan(foregroundColorSpan, 0, currentText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ClipboardManager clipboard;
                clipboard = (ClipboardManager) context.getSystemService(
                        Context.CLIPBOARD_SERVICE);
                ((TextView)entry).setText(currSsBuilder);
                clipboard.setText(currentText.trim());
                copyPosition = position;
                lastCopiedText = (TextView)entry;
                // Remembers this index and view for the next copy, then rebinds the list.
                notifyDataSetChanged();

                popupWindow.dismiss();
            }
        });
    }

    /**
     * 绑定消息内容文本显示并处理链接点击事件
     */
    private void bindText(TextView text,final TextMessage textMsg) {
        if (text == null || textMsg == null) {
            return;
        }
        if (TextUtils.isEmpty(textMsg.text)) {
            text.setText("");
        } else {
            if (chatSettings != null && chatSettings.keyword != null
                    && chatSettings.keyword.trim().length() != 0 && textMsg.text.contains(chatSettings.keyword)) {
                // A message containing the configured keyword gets auto-linking off and one tap
                // handler for the whole text, instead of per-link spans.
                text.setAutoLinkMask(0);
                text.setFocusable(true);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String hrefUrl = null;
                        try {
                            hrefUrl = textMsg.text.substring(textMsg.text.indexOf(chatSettings.keyword));
                            if (hrefUrl.contains(" ")) {
                                hrefUrl = hrefUrl.substring(0, hrefUrl.indexOf(" "));
                            }
                            if (ChatActionHandler.getInstance().listener != null) {
                                ChatActionHandler.getInstance().listener.onAction(hrefUrl, chatSettings.keyword);
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, context.getResources().getString(R.string.xn_tt_openspecifiedactivity_fail),
                            Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Emoticons are parsed with the keyword passed along, and the result replaces the
                // text.
                text.setText(FaceManager.getInstance().parseFace(context, textMsg.text, chatSettings.keyword));
            } else {
                // A row recycled from a keyword message drops its tap and gets its auto-link back
                // (the mask linkifyText leaves).
                text.setOnClickListener(null);
                if (text.getAutoLinkMask() == 0) {
                    text.setAutoLinkMask(Linkify.ALL);
                }
                text.setText(textMsg.text);
                // After setText has run auto-linking, the URLSpans it added are replaced with
                // LinkSpans.
                linkifyText(text);
            }
        }
    }

    /**
     * Replaces the URLSpans that auto-linking added with LinkSpans over the same ranges, so taps
     * go through LinkSpan.onClick. Emoticons are parsed afterwards. Nothing happens unless the
     * text is already Spannable, as the text rows' spannable buffer type keeps it.
     */
    private void linkifyText(TextView contentText) {
        if (contentText == null) {
            return;
        }
        CharSequence text = contentText.getText();

        if (!(text instanceof Spannable)) {
            return;
        }

        int len = text.length();
        Spannable sp = (Spannable) contentText.getText();

        URLSpan[] spans = sp.getSpans(0, len, URLSpan.class);
        // The copy is stripped of all spans, and each auto-link span comes back as a LinkSpan over
        // the same start and end.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.clearSpans();
        if (spans.length != 0) {
            for (URLSpan span : spans) {
                LinkSpan myURLSpan = new LinkSpan(span.getURL());
                ssb.setSpan(myURLSpan, sp.getSpanStart(span), sp.getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        SpannableStringBuilder textSpannable = FaceManager.getInstance().parseFace(context, ssb);
        // Auto-linking is switched off while the new text is set, so setText does not add fresh
        // URLSpans over the LinkSpans, and is then restored.
        contentText.setAutoLinkMask(0);
        contentText.setText(textSpannable);
        contentText.setAutoLinkMask(Linkify.ALL);
    }

    private class LinkSpan extends URLSpan {
        /**
         * Kept for the empty check. getURL from the parent holds the same string.
         */
        private String url;

        public LinkSpan(String url) {
            super(url);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Context context = widget.getContext();
            if (url == null || url.trim().length() == 0) {
                return;
            }
            // http and https links open in the in-app explorer, using the same extra key that
            // cards use.
            if (URLUtil.isNetworkUrl(url)) {
                Intent intent = new Intent(context, XNExplorerActivity.class);
                intent.putExtra("urlintextmsg", url);
                context.startActivity(intent);
            } else {
                // Other schemes from auto-linking, such as mailto: or tel:, go to whichever app
                // handles ACTION_VIEW. The package name as application id lets a browser reuse one
                // window for this app.
                Uri uri = Uri.parse(getURL());
                Intent infoIntent = new Intent(Intent.ACTION_VIEW, uri);
                infoIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                context.startActivity(infoIntent);
            }
        }
    }

    private void bindExplorerLink(RelativeLayout cardLayout, final String url) {
        // Opens the in-app explorer on the card's URL under the same extra key that text links
        // use.
        cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), XNExplorerActivity.class);
                intent.putExtra("urlintextmsg", url);
                v.getContext().startActivity(intent);
            }
        });
    }

    private void bindSubmit(Button button, EditText editText, final SystemMessage entity) {
        if (button == null || editText == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The proposal is whatever inputText holds at tap time, null if nothing was typed
                // since the last submit.
                entity.proposal = inputText;
                // Clears the unread count of ChatManager's current session.
                ChatManager.getInstance().getCurrentSession().unreadCount = 0;
                EvaluationRequest content = new EvaluationRequest();
                // The request carries msgType 53 plus the row's score, problemId and proposal.
                content.msgType = 53;
                content.evaluateScore = entity.evaluateScore;
                content.problemId = entity.problemId;
                content.proposal = entity.proposal;

                // isResolved locks the form on the rebind that follows, and clearing inputText
                // keeps this text out of the next evaluation row. The request is sent after the
                // rebind is requested.
                entity.isResolved = true;
                inputText = null;
                notifyDataSetChanged();
                MessageSender.getInstance().sendEvaluation(ChatManager.getInstance().getCurrentSessionId(), content);
            }
        });
    }

    private void updateSatisfyViews(int score, List<ImageView> icons, List<TextView> texts) {
        // Exactly one face shows pressed with its label visible, at index score-1. Example: score
        // 4 presses icons[3] and shows texts[3]. Any other score leaves every face unpressed and
        // every label hidden.
        int textColor = context.getResources().getColor(R.color.xn_valuation_text);
        if(score == 5) {
            icons.get(4).setImageResource(R.drawable.verysatisfied_pressed);
            texts.get(4).setVisibility(View.VISIBLE);
            texts.get(4).setTextColor(textColor);
        } else {
            icons.get(4).setImageResource(R.drawable.verysatisfied_unpressed);
            texts.get(4).setVisibility(View.GONE);
        }

        if(score == 4) {
            icons.get(3).setImageResource(R.drawable.satisfied_pressed);
            texts.get(3).setVisibility(View.VISIBLE);
            texts.get(3).setTextColor(textColor);
        } else {
            icons.get(3).setImageResource(R.drawable.satisfied_unpressed);
            texts.get(3).setVisibility(View.GONE);
        }

        if(score == 3) {
            icons.get(2).setImageResource(R.drawable.normal_pressed);
            texts.get(2).setVisibility(View.VISIBLE);
            texts.get(2).setTextColor(textColor);
        } else {
            icons.get(2).setImageResource(R.drawable.normal_unpressed);
            texts.get(2).setVisibility(View.GONE);
        }

        if(score == 2) {
            icons.get(1).setImageResource(R.drawable.unsatisfied_pressed);
            texts.get(1).setVisibility(View.VISIBLE);
            texts.get(1).setTextColor(textColor);
        } else {
            icons.get(1).setImageResource(R.drawable.unsatisfied_unpressed);
            texts.get(1).setVisibility(View.GONE);
        }

        if(score == 1) {
            icons.get(0).setImageResource(R.drawable.veryunsatisfied_pressed);
            texts.get(0).setVisibility(View.VISIBLE);
            texts.get(0).setTextColor(textColor);
        } else {
            icons.get(0).setImageResource(R.drawable.veryunsatisfied_unpressed);
            texts.get(0).setVisibility(View.GONE);
        }
    }

    private void updateSolveViews(int problem, List<ImageView> icons, List<TextView> texts) {
        // 30, 20 and 10 press indexes 2, 1 and 0 and colour that label. The others turn gray.
        // Labels stay visible; only icon and colour change.
        int textColor = context.getResources().getColor(R.color.xn_valuationsolve_text);
        int grayColor = context.getResources().getColor(R.color.xn_gray);
        if(problem == 30) {
            icons.get(2).setImageResource(R.drawable.btn_pressed);
            texts.get(2).setTextColor(textColor);
        } else {
            icons.get(2).setImageResource(R.drawable.btn_unpressed);
            texts.get(2).setTextColor(grayColor);
        }

        if(problem == 20) {
            icons.get(1).setImageResource(R.drawable.btn_pressed);
            texts.get(1).setTextColor(textColor);
        } else {
            icons.get(1).setImageResource(R.drawable.btn_unpressed);
            texts.get(1).setTextColor(grayColor);
        }

        if(problem == 10) {
            icons.get(0).setImageResource(R.drawable.btn_pressed);
            texts.get(0).setTextColor(textColor);
        } else {
            icons.get(0).setImageResource(R.drawable.btn_unpressed);
            texts.get(0).setTextColor(grayColor);
        }
    }

    /**
     * Saves the whole text on every change. One watcher serves all evaluation rows, so the last
     * edited box decides inputText.
     */
    TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            inputText = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Views of one evaluation form row, looked up once when the layout is inflated.
     */
    class ValuationHolder {
        public TextView veryUnsatisfiedText;
        public TextView unsatisfiedText;
        public TextView normalText;
        public TextView satisfiedText;
        public TextView verySatisfiedText;

        public TextView solvingText;
        private TextView unsolvedText;
        private TextView solvedText;
        public EditText supportEdit;
        public Button submitButton;

        public ImageView veryUnsatisfiedIcon;
        public ImageView unsatisfiedIcon;
        public ImageView normalIcon;
        public ImageView satisfiedIcon;
        public ImageView verySatisfiedIcon;
        public ImageView solvingIcon;
        public ImageView unsolvedIcon;
        public ImageView solvedIcon;

        public RelativeLayout valuationLayout;
        public RelativeLayout veryUnsatisfiedLayout;
        public RelativeLayout unsatisfiedLayout;
        public RelativeLayout normalLayout;
        public RelativeLayout satisfiedLayout;
        public RelativeLayout verySatisfiedLayout;
        public RelativeLayout top2Layout;
        public RelativeLayout solveStatusLayout;

        public RelativeLayout solvingLayout;
        public RelativeLayout unsolvedLayout;
        public RelativeLayout solvedLayout;
     }

    /**
     * Time and text views of a plain system row; either may be null, and the binding checks both.
     */
    class SystemMsgHolder {
        public TextView timeText;
        public TextView contentText;
    }

    /**
     * Views of a right GIF row, including its send-status pair.
     */
    class GifRightHolder {
        public RelativeLayout rlSendTime;
        public TextView timeText;
        public ProgressBar progressBar;
        public ImageView failIcon;
        public ImageView avatar;

        public WebView webView;
        public RelativeLayout pictureLayout;
    }

    /**
     * Views of a left GIF row, which has a name but no send status.
     */
    class GifLeftHolder {
        public RelativeLayout rlSendTime;
        public TextView timeText;
        public TextView nameText;
        public ImageView avatar;

        public WebView webView;
        public RelativeLayout pictureLayout;
    }

    /**
     * Views of a video row; there is no time container, so bindTime is used.
     */
    class VideoLeftHolder {
        public TextView timeText;
        public ImageView thumbView;
        public CustomImageView avatar;
    }

    /**
     * Views of a right voice row: bubble, length label, icon and send status.
     */
    class VoiceRightHolder {
        public RelativeLayout rlSendTime;
        public RelativeLayout voiceLayout;
        public TextView lengthText;
        public TextView timeText;
        public ProgressBar progressBar;
        public ImageView failIcon;
        public CustomImageView avatar;
        public ImageView voiceIcon;
    }

    /**
     * Views of a left voice row, with the sender name and no send status.
     */
    class VoiceLeftHolder {
        public RelativeLayout rlSendTime;
        public TextView timeText;
        public TextView nameText;

        public RelativeLayout voiceLayout;
        public ImageView voiceIcon;
        public TextView lengthText;
        public CustomImageView avatar;
    }

    /**
     * Views of a right picture row: thumbnail and emoticon views plus send status.
     */
    class ImageRightHolder {
        public RelativeLayout rlSendTime;
        public TextView timeText;
        public ImageView imageView;
        public ImageView emoticonView;
        public CustomImageView avatar;
        public ProgressBar progressBar;
        public ImageView failIcon;
    }

    /**
     * Views of a left picture row with the sender name.
     */
    class ImageLeftHolder {
        public RelativeLayout rlSendTime;
        public TextView timeText;
        public TextView nameText;
        public ImageView imageView;
        public ImageView emoticonView;
        public CustomImageView avatar;
    }

    /**
     * Views of a card row, which reuses the right text layout and adds the card block.
     */
    class CardRightHolder {
        public RelativeLayout rlSendTime;
        public TextView timeText;
        public TextView contentText;
        public CustomImageView avatar;

        public ImageView cardImage;
        public TextView cardDescription;
        public LinearLayout copyUrlLayout;
        public RelativeLayout cardLayout;
        public TextView foreText;
        public TextView cardTitle;
        public View grayLine;
    }

    /**
     * Views of a right text row, including its send-status pair.
     */
    class TextRightHolder {
        public RelativeLayout rlSendTime;
        public TextView timeText;
        public TextView contentText;
        public ProgressBar progressBar;
        public ImageView failIcon;
        public CustomImageView avatar;

    }
    /**
     * Views of a left text row with the sender name.
     */
    class TextLeftHolder {
        public RelativeLayout rlSendTime;
        public TextView timeText;
        public TextView nameText;
        public TextView contentText;
        public CustomImageView avatar;
    }

    /**
     * Notified when an avatar on a left-layout row is tapped: text, picture, voice, GIF or video.
     * Right rows and cards set no avatar listener.
     */
    public interface AvatarClickListener {
        void onAvatarClick();
    }
}
