/*
 * Shows a pushed or server message (sender, avatar and text) and runs the action attached to it
 * when its button is pressed. The message comes as JSON from the launching intent, from saved
 * state, or live through a PushReceiver registered in onCreate. It is held in pushData together
 * with topic, which picks the renderer: showLinkMessage for qsports, bindMessage otherwise.
 * onResume redraws it, and pushes that arrive while paused are only stored until then. Tapping the
 * background, or finishing a button action, closes the activity through dismiss.
 */
package com.pelvador.ilife.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.PlayServicesHelper;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.gcm.PushMessage;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.pals.FriendCache;
import com.pelvador.ilife.ui.pals.FriendItem;
import com.pelvador.ilife.ui.pals.PalsHelper;
import com.pelvador.ilife.ui.pals.QSportClubTeamManageActivity;

public class MessageDialogActivity extends androidx.fragment.app.FragmentActivity {
	private static final String TAG = MessageDialogActivity.class.getSimpleName();

	/**
	 * Created by registerPushReceiver and cleared by unregisterPushReceiver, so a non-null value
	 * means the receiver is registered.
	 */
	private PushReceiver pushReceiver;
	/**
	 * True between onResume and onPause; the push listener draws only while it is set and leaves
	 * other messages to onResume.
	 */
	private boolean resumed;
	/**
	 * The message being shown; onCreate closes the activity when none could be obtained, and the
	 * button handler and onSaveInstanceState read it afterwards.
	 */
	private GcmMessage pushData;

	private ImageView iconView;
	private TextView titleText;
	private TextView bodyText;
	private Button actionButton;

	private FriendCache friendManager;

	/**
	 * Result of the Play Services check in onCreate; handleIntent ignores notification-open
	 * intents while it is false.
	 */
	private boolean hasPermission;
	/**
	 * Set to "ilife" or "qsports" by this class; a value containing "qsports" selects
	 * showLinkMessage and the URL-only button behaviour, and it is saved and restored with the
	 * message.
	 */
	private String topic = "ilife";

	private void dismiss() {
		finish();
	}

	/**
	 * Fills pushData from an intent. The two open actions carry full JSON under "message" and draw
	 * at once, with a sender id of -2 marking a qsports link message. The notification-open action
	 * takes its topic from the PushMessage and only stores the parsed message, leaving drawing to
	 * onResume. A failed parse returns without touching pushData. The first branch reads
	 * getIntent() rather than the argument.
	 */
	private void handleIntent(Intent intent) {
		// handle the intent that opened the dialog
		Bundle extras = intent.getExtras();
		if (getIntent().getAction().equals("ACTION_OPEN_FROM_ACT")
				|| getIntent().getAction().equals("ACTION_OPEN_FROM_SERVER_MSG")) {
			Bundle parameters = getIntent().getExtras();
			if (parameters != null) {
				pushData = GcmMessage.parseFull(this, parameters.getString("message"));
				// fromUid must be a decimal integer here; for example "-2" gives -2 and switches
				// to the qsports topic.
				int range = Integer.valueOf(pushData.fromUid);
				if (range == -2) {
					topic = "qsports";
					showLinkMessage(pushData);
				} else
					bindMessage(pushData);
			}
		} else if ("ACTION_GCM_NOTIFICATION_OPEN".equals(intent.getAction())) {
			if (hasPermission) {
				if (!extras.containsKey("message")) {
					return;
				}
				PushMessage message = new PushMessage(extras);
				String topicString = message.getTopic();
				// Any topic containing "qsports" maps to qsports; every other topic, including an
				// empty one, maps to ilife.
				if (topicString.length() > 0 && topicString.indexOf("qsports") != -1) {
					topic = "qsports";
				} else {
					topic = "ilife";
				}
				String content = message.getMessage();

				GcmMessage parsed;
				// qsports payloads go through parseSimple and ilife payloads through parse.
				if (topic.indexOf("ilife") == -1 ){
					if (topic.indexOf("qsports") != -1) {
						parsed = GcmMessage.parseSimple(this, content);
						if (parsed == null) {
							return;
						}
					} else {
						if (topic.indexOf("icareu") != -1) {
							parsed = GcmMessage.parse(this, content);
							if (parsed == null) {
								return;
							}
						} else {
							return;
						}
					}
				} else {
					parsed = GcmMessage.parse(this, content);
					if (parsed == null) {
						return;
					}
				}
				pushData = parsed;
			}
		}
	}

	/**
	 * Registers at most once; the listener always keeps the latest push but draws it with
	 * bindMessage whatever the topic.
	 */
	private void registerPushReceiver() {
		if (pushReceiver == null)
			// register receiver for incoming push messages
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(PushReceiver.ACTION_RECEIVER);
			filter.addCategory("android.intent.category.DEFAULT");
			filter.setPriority(100);
			pushReceiver = new PushReceiver(new PushReceiver.PushListener() {
				@Override
				public void onPushMessage(GcmMessage message) {
					pushData = message;

					// update UI only in 'resumed' state
					if (resumed) {
						bindMessage(message);
					}
				}
			});

			registerReceiver(pushReceiver, filter);
		}
	}

	private void unregisterPushReceiver() {
		if (pushReceiver != null) {
			unregisterReceiver(pushReceiver);
			pushReceiver = null;
		}
	}

	/**
	 * Draws a sender-style message. When the friend cache knows fromUid, its name and gender
	 * replace those in the message. The avatar is set in up to two steps: a gender placeholder
	 * first, then either a locally stored sticker or, when an icon URL exists, a bitmap that
	 * StickerLoadTask downloads into iconView.
	 */
	private void bindMessage(GcmMessage message) {
		FriendItem friend = friendManager.findByIdString(message.fromUid);
		if (friend != null) {
			message.userName = friend.userName;
			message.userGender = friend.gender;
		}
		titleText.setText(message.userName);

		// default avatar
		Bitmap avatar = PalsHelper.getPlaceholderAvatar(getApplicationContext(), message.userGender);
		iconView.setImageBitmap(avatar);
		if (PalsHelper.hasPhotoSticker(getApplicationContext(), message.fromUid)) {
			avatar = PalsHelper.loadStickerBitmap(getApplicationContext(), message.fromUid, message.userGender);
			iconView.setImageBitmap(avatar);
		} else {
			// avatar from URL
			if (message.userIconUrl != null && message.userIconUrl.length() > 0) {
				// fromUid must parse as a long here.
				AsyncTask<String, Void, Bitmap> task = new PalsHelper.StickerLoadTask(getApplicationContext(), Long.valueOf(message.fromUid), iconView, false);
				// From Honeycomb on, execute() runs tasks one at a time on a shared serial
				// executor, so the thread pool lets avatar loads run alongside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message.userIconUrl);
				} else {
					task.execute(message.userIconUrl);
				}
			}
		}

		bodyText.setText(message.message);
	}

	/**
	 * Draws a qsports message, marking the first occurrence of the highlight text blue and
	 * underlined. For example, message "Join team A now" with highlight "team A" gives start 5 and
	 * end 11. If the highlight is not found, no span is added. The avatar comes only from
	 * loadStickerBitmap, with no URL download.
	 */
	private void showLinkMessage(GcmMessage message){
		// its title, as its notification shows it (PalsHelper.showNotification); the sender where it has none
		titleText.setText(message.title.length() > 0 ? message.title : message.userName);
		String content = message.message;
		SpannableString spanString = new SpannableString(content);
		String textTitle = message.highlight;
		if (textTitle != null && textTitle.length() > 0){
			int textStart = content.indexOf(textTitle, 0);
			if (textStart >= 0) {
				int start = textStart;
				int end = start + textTitle.length();

				UnderlineSpan unerlineSpan = new UnderlineSpan();
				spanString.setSpan(unerlineSpan, start, end, 0);

				int col = Color.BLUE;
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(col);
				spanString.setSpan(foregroundColorSpan, start, end, 0);
			}
		}

		// avatar
		Bitmap avatar = PalsHelper.loadStickerBitmap(getApplicationContext(), message.fromUid, message.userGender);
		iconView.setImageBitmap(avatar);
		bodyText.setText(spanString);
	}

	// ========================= Activity Callback ==========================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_message);

		registerPushReceiver();
		// Computed before handleIntent, which checks it for notification-open intents.
		hasPermission = PlayServicesHelper.checkPlayServices(this, 200);

		// friend manager
		friendManager = FriendCache.load(getApplicationContext());

		// The views and friendManager must be ready before handleIntent, which can draw
		// immediately.
		iconView = (ImageView) findViewById(R.id.icon);
		titleText = (TextView) findViewById(R.id.title);
		bodyText = (TextView) findViewById(R.id.body);
		actionButton = (Button) findViewById(R.id.save_button);

		// ACTION_OPEN_FROM_ACT is only parsed here and is drawn in onResume; every other action,
		// ACTION_OPEN_FROM_SERVER_MSG included, goes through handleIntent.
		if (getIntent().getAction().equals("ACTION_OPEN_FROM_ACT")) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				pushData = GcmMessage.parseFull(this, extras.getString("message"));
				int range = Integer.valueOf(pushData.fromUid);
				if (range == -2) {
					topic = "qsports";
				}
			}
		} else {
			handleIntent(getIntent());
		}

		// from status saving instance
		if (savedInstanceState != null) {
			// Saved state overrides the intent, so a recreated activity shows the message it had
			// before.
			pushData = GcmMessage.parseFull(this, savedInstanceState.getString("message"));
			topic = savedInstanceState.getString("m_topic");
		}

		// No usable message, so the activity closes without showing anything.
		if (pushData == null) {
			dismiss();
			return;
		}

		// 開啟授權對話盒
		if (pushData.action.equals("BUTTON_ACTION_OPEN_AUTH_DLG")) {
			// This action is handed to DialogThirdPartyAuthorize with the full JSON, and this
			// activity closes without drawing.
			Intent intent = new Intent(MessageDialogActivity.this, DialogThirdPartyAuthorize.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle mBundle1 = new Bundle();
			mBundle1.putString("message", pushData.toFullJson());
			intent.putExtras(mBundle1);
			MessageDialogActivity.this.startActivity(intent);

			dismiss();
			return;
		}

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The do/while(false) lets each branch break out to dismiss() once handled; a
				// return instead leaves the dialog open.
				do {
					Intent intent;

					if (topic.indexOf("qsports")!= -1){
						// qsports messages act only when their type is typeInfo; any other type
						// leaves the dialog open.
						if (pushData.type != GcmMessage.typeInfo) {
							return;
						}

						if (TextUtils.isEmpty(pushData.url))
							break;

						try {
							Uri uri = Uri.parse(pushData.url);
							// Only URIs accepted by NetUtils.isHttpUri are opened; otherwise, or
							// if parsing throws, the dialog simply closes.
							if (uri != null && NetUtils.isHttpUri(uri)) {
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(uri);
								startActivity(intent);
							}
						} catch (Exception e) {
						}
						break;
					}else{
						// An empty action keeps the dialog open.
						if (TextUtils.isEmpty(pushData.action))
							return;

						if (pushData.action.equals("BUTTON_ACTION_OPEN_FRIEND_MGT_ACT")) {
							// These helpers start their own screens, so no intent is built here.
							PalsHelper.startFriendManagement(MessageDialogActivity.this, -1, pushData);
							break;
						} else if (pushData.action.equals("BUTTON_ACTION_OPEN_MSG_ACT")) {
							PalsHelper.startFriendMessage(MessageDialogActivity.this, -1, pushData);
							break;
						}

						// The next two branches only build an intent, which is started after the
						// chain; the URL branch and unknown actions break out before that.
						if (pushData.action.equals("BUTTON_ACTION_OPEN_MAIN_ACT")){
							intent = new Intent(MessageDialogActivity.this, MainActivity.class);
							intent.setAction(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
						} else if (pushData.action.equals("BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT")) {
							intent = new Intent(MessageDialogActivity.this, QSportClubTeamManageActivity.class);
							Bundle adminPageBundle = new Bundle();
							adminPageBundle.putInt("def_page", 0);
							intent.putExtras(adminPageBundle);
						}else if (pushData.action.equals("BUTTON_ACTION_OPEN_URL")) {
							if (TextUtils.isEmpty(pushData.url))
								break;

							try {
								Uri uri = Uri.parse(pushData.url);

								if (uri != null && NetUtils.isHttpUri(uri)) {
									intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(uri);
									startActivity(intent);
								}
							} catch (Exception e) {
							}
							break;
						}else
						{
							// Any other action just closes the dialog.
							break;
						}

						startActivity(intent);
					}
				} while (false);

				dismiss();
			}
		});

		ViewGroup background = (ViewGroup) findViewById(R.id.background);
		// click for dismiss
		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterPushReceiver();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent must come first because handleIntent reads getIntent() for the open actions.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause(); // Always call the superclass method first

		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;

		// if there's push data
		if (pushData != null) {
			// Redraws on every resume, including a message that arrived by push while paused.
			if (topic.indexOf("qsports") != -1) {
				showLinkMessage(pushData);
			} else {
				bindMessage(pushData);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// onCreate restores the message and topic from these same keys.
		outState.putString("message", pushData.toFullJson());
		outState.putString("m_topic",topic);
	}
}
