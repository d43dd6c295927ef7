/*
 * Shows an options dialog whose rows are a fixed block of command entries from string resources,
 * followed by every message stored in MessageHistory. writeMode, read from the m_writeMessage
 * argument, decides which pair of command arrays is used. History rows carry a delete control that
 * removes the message and rebuilds the rows in place. Tapping a row reports through Callback,
 * first to the parent fragment and then to the activity, and dismisses the dialog; in writeMode,
 * row 0 goes to onListAction instead. Cancel reports onListCancelled.
 */
package com.pelvador.ilife.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.pals.MessageHistory;
import com.pelvador.ilife.util.DisplayUtils;

public class ListDialogFragment extends DialogFragment {
  private static final String tag = ListDialogFragment.class.getSimpleName();

  private AlertDialog dialog;

  /**
   * Chooses between the gameroom and plain resource arrays everywhere the command rows are built
   * or counted.
   */
  private boolean writeMode;

  private String[] itemTitles;
  private int[]    itemIcons;
  /**
   * One entry per row: 0 for command rows and 1 for history rows. The adapter shows the delete
   * control only where the entry is above 0.
   */
  private int[]    itemVisible;

  private View customView;
  private ItemAdapter adapter;

  /**
   * Implemented by the parent fragment or the activity; the parent fragment is tried first for
   * every notification.
   */
  public static interface Callback {
    public void onListItemSelected(String itemId, int index);
    public void onListAction();
    public void onListCancelled();
  }

  private void notifyParentOnCancel() {
    Object parent = getParentFragment();

    if (parent instanceof Callback) {
      Callback callback = (Callback) parent;

      callback.onListCancelled();
    } else {
      parent = getActivity();

      if (parent instanceof Callback) {
        Callback callback = (Callback) parent;

        callback.onListCancelled();
      }
    }
  }

  /**
   * Rows past the command block are history messages. For example, with 3 commands, tapping row 4
   * moves history message 1 to the top and reports index -1. Tapping row 2 reports index 1 in
   * writeMode and 2 otherwise, because row 0 there is the action row.
   */
  private void notifyParentOnSelect(int i) {
    int     index = -1;
    String 	title, commands[] = writeMode ? getResources().getStringArray(R.array.if_msg_icon_gameroom_quickmsg_editdel) :
                                                getResources().getStringArray(R.array.if_msg_icon_quickmsg_editdel);

    if (i >= commands.length) {
      MessageHistory.moveMessageToTop(getActivity(), i - commands.length);
    } else {
      index = writeMode ? i - 1 : i;
    }

    // Read from the titles as built when the dialog opened, so a command row's title includes its
    // prefix text.
    title = itemTitles[i];

    Object parent = getParentFragment();

    if (parent instanceof Callback) {
      Callback callback = (Callback) parent;

      callback.onListItemSelected(title, index);
    } else {
      parent = getActivity();

      if (parent instanceof Callback) {
        Callback callback = (Callback) parent;

        callback.onListItemSelected(title, index);
      }
    }
  }

  /**
   * Command rows come first, then history messages in stored order. For example, 3 commands and 2
   * messages give 5 titles, where positions 3 and 4 are messages.
   */
  private String[] buildTitles() {
    String[] prefix;

    prefix = buildPrefixedTitles();

    int length    = prefix.length;
    MessageHistory list    = MessageHistory.load(getActivity());
    int 			messages = list.size();

    if (messages > 0)
      length += messages;

    String[]	titles = new String[length];

    for (int i = 0; i < prefix.length; i++)
      titles[i] = prefix[i];

    for (int i = 0; i < messages; i++) {
      titles[prefix.length + i] = list.get(i);
    }

    return titles;
  }

  /**
   * Calls buildTitles only to get the row count, then marks positions below the command count as 0
   * and the rest as 1. For example, 3 commands and 2 messages give 0,0,0,1,1.
   */
  private int[] buildVisibility() {
    String[]	titles = buildTitles();
    int[]		list = new int[titles.length];
    int			size = baseItemCount();

    for (int i = 0; i < titles.length; i++)
      list[i] = (i < size ? 0 : 1);

    return list;
  }

  /**
   * Each command title gets the decoded entry at the same position of the matching codes array,
   * plus a space, in front of it. The codes array needs at least as many entries as the titles
   * array.
   */
  private String[] buildPrefixedTitles() {
    String[] titles = writeMode ? getResources().getStringArray(R.array.if_msg_icon_gameroom_quickmsg_editdel)  :
                                  getResources().getStringArray(R.array.if_msg_icon_quickmsg_editdel);

    String[] codes = writeMode ? getResources().getStringArray(R.array.if_msg_icon_gameroom_editdel) :
                                  getResources().getStringArray(R.array.if_msg_icon_editdel);

    for (int i = 0; i < titles.length; i++)
      titles[i] = DeviceUtils.decodeBase64(codes[i]) + " " + titles[i];

    return titles;
  }

  /**
   * Counts the command rows, which are the offset where history rows begin.
   */
  private int baseItemCount() {
    return writeMode ? getResources().getStringArray(R.array.if_msg_icon_gameroom_quickmsg_editdel).length :
                       getResources().getStringArray(R.array.if_msg_icon_quickmsg_editdel).length;
  }

  /**
   * Class Constructor.
   */
  public ListDialogFragment() {
    super();
  }

  // *************************************
  // DialogFragment Extension
  // *************************************

  public static ListDialogFragment newInstance(boolean displayTwoNumbers) {
    // The flag is stored under m_writeMessage and becomes writeMode in onCreateDialog.
    ListDialogFragment fragment = new ListDialogFragment();

    Bundle args = new Bundle();
    args.putBoolean("m_writeMessage", displayTwoNumbers);

    fragment.setArguments(args);

    return fragment;
  }


  /**
   * Turns a list position into a history index by subtracting the command count; for example, with
   * 3 commands, position 4 removes message 1. Both arrays are rebuilt before setTitles redraws, so
   * getView sees matching lengths.
   */
  private void removeItem(int position) {
    int count = writeMode ? getResources().getStringArray(R.array.if_msg_icon_gameroom_quickmsg_editdel).length :
                            getResources().getStringArray(R.array.if_msg_icon_quickmsg_editdel).length;

    position -= count;

    MessageHistory.removeMessage(getActivity(), position);

    itemTitles  = buildTitles();
    itemVisible = buildVisibility();

    adapter.setTitles(itemTitles);
  }

  /**
   * Called only for row 0 in writeMode; it notifies the parent fragment if it implements Callback,
   * otherwise the activity.
   */
  private void notifyParentOnAction() {
    Object parent = getParentFragment();

    if (parent instanceof Callback) {
      Callback callback = (Callback) parent;

      callback.onListAction();
    } else {
      parent = getActivity();

      if (parent instanceof Callback) {
        Callback callback = (Callback) parent;

        callback.onListAction();
      }
    }
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final FragmentActivity activity = getActivity();

    // Must be read before buildTitles and buildVisibility, because both depend on it to pick the
    // command arrays.
    writeMode = getArguments().getBoolean("m_writeMessage", false);

    itemTitles  = buildTitles();
    itemVisible = buildVisibility();
    itemIcons   = null;

    if (savedInstanceState != null) {
      writeMode = savedInstanceState.getBoolean("m_writeMessage");
    }

    // Kept in a field so removeItem can give it the rebuilt titles.
    adapter = new ItemAdapter(activity, itemTitles);

    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                             .setTitle(R.string.if_filemanager_option)
                                             .setAdapter(adapter, null)
                                             .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                             @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                 notifyParentOnCancel();
                                             }
                                            })
                                             .create();

    // Clicks are handled here rather than in the builder, which was given a null listener.
    ListView list = alertDialog.getListView();

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.notifyDataSetChanged();

        // In writeMode, row 0 triggers the action callback; every other row goes through the
        // selection mapping. Either way the dialog closes.
        if (writeMode && position == 0)
          notifyParentOnAction();
        else
          notifyParentOnSelect(position);

        dismiss();
      }
    });

    list.setSelector(R.drawable.list_item_selector);

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
      }
    });

    alertDialog.setView(customView);

    dialog = alertDialog;

    return alertDialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Relies on the dialog stored in onCreateDialog.
    DisplayUtils.resetListView(dialog.getListView());
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves only the mode; titles and visibility are rebuilt from resources and MessageHistory on
    // each creation.
    outState.putBoolean("m_writeMessage", writeMode);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop() {
    super.onStop();
  }



  /////////////////////////////////////////////////////////////////
  //                      I N N E R    C L A S S
  /////////////////////////////////////////////////////////////////

  private class ItemAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    private String[] titles;

    public ItemAdapter(Context context, String[] titles) {
      this.context  = context;
      inflater      = LayoutInflater.from(context);
      this.titles   = titles;
    }

    /**
     * Replacing the array and redrawing here lets removeItem update the rows without rebuilding
     * the dialog.
     */
    public void setTitles(String[] titles) {
      this.titles = titles;

      this.notifyDataSetChanged();
    }

    public int getCount() {
      return titles.length;
    }

    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return position;
    }

    /**
     * itemVisible comes from the outer fragment and must match titles in length; removeItem
     * rebuilds both before they are used.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null)
        convertView = inflater.inflate(R.layout.list_icon_simpletext_del, null);

      ViewGroup btn = (ViewGroup) convertView.findViewById(R.id.delete_gap);

      if (itemVisible[position] > 0) {
        btn.setVisibility(View.VISIBLE);
        // The position stored as the tag tells the listener which row it belongs to. Each bind
        // sets a new listener, replacing the one left on a recycled view.
        btn.setTag(position);
        btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            removeItem((Integer) view.getTag());
          }
        });
      } else
        btn.setVisibility(View.GONE);

      ((TextView) convertView.findViewById(R.id.text_simple_text)).setText(titles[position]);

      ImageView imageIcon = (ImageView) convertView.findViewById(R.id.icon);

      // onCreateDialog sets itemIcons to null, so with the settings made there the icon view is
      // hidden.
      if (itemIcons == null)
        imageIcon.setVisibility(View.GONE);
      else
        imageIcon.setImageResource(itemIcons[position]);

      return convertView;
    }
  }
}

// end of file
