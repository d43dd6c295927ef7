/*
 * Shows a dialog for picking up to 8 application packages of one kind: all, mail handlers or
 * calendar editors. The initial selection comes from the fragment arguments, and an AppListLoader
 * under loader id 401 fills the list in onLoadFinished. Selection lives in selectedPackages and is
 * compared case-insensitively. The parent fragment, if it implements SelectionListener, gets the
 * live selection on OK and the untouched initial list on cancel or back. An optional tab hides or
 * shows system apps and swaps the adapter between the full and non-system lists.
 */
package com.pelvador.ilife.ui.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelvador.ilife.R;

import java.util.ArrayList;
import java.util.List;

public class AppPickerDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<List<AppEntry>> {
	
	/**
	 * userData is the value given to newInstance, passed back unchanged so the caller can tell
	 * which picker answered.
	 */
	public interface SelectionListener {
		public void onSelectionConfirmed(int userData, ArrayList<String> selectedPackages);
		public void onSelectionCancelled(int userData, ArrayList<String> selectedPackages);		
	}
	
	/**
	 * getView reads the outer selectedPackages for each row's check state, so a selection change
	 * shows only after notifyDataSetChanged.
	 */
	private class AppAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
        private List<AppEntry> apps;
		
		public AppAdapter(Context context, List<AppEntry> apps) {
			this.context = context;
			inflater = LayoutInflater.from(context); 
			this.apps = apps;
		}		
		
        public List<AppEntry> getApps() {
            return apps;
        }
        
		/**
		 * Used by the filter toggle to swap between nonSystemApps and allApps without rebuilding
		 * the adapter.
		 */
		public void setApps(List<AppEntry> apps) {
            this.apps = apps;
            notifyDataSetChanged();
        }
		
		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lay_app_picker_row, parent, false);
			}
			
			AppEntry entry = (AppEntry) getItem(position);
			ImageView appIcon = (ImageView) convertView.findViewById(R.id.iconImage);
			appIcon.setImageDrawable(entry.getIcon());
			
			TextView appTitle = (TextView) convertView.findViewById(R.id.titleText);
			appTitle.setText(entry.getLabel());
			
			CheckedTextView chkTxt = (CheckedTextView) convertView.findViewById(R.id.itemBox);
			
			boolean isChecked = false;
			
			String packageName = entry.getPackageName();
			// Same case-insensitive match as isSelected.
			for (int i=0; i<selectedPackages.size(); i++) {
				if (packageName.equalsIgnoreCase(selectedPackages.get(i))) {
					isChecked = true;
					break;
				}
			}
			
	        chkTxt.setChecked(isChecked);		

	        return convertView;
		}
		
	}
	
	
	/**
	 * The keys stored here are read back in onCreateDialog. lstPackageName must not be null,
	 * because onCreateDialog iterates it.
	 */
	public static AppPickerDialog newInstance(int userData, int type, ArrayList<String> lstPackageName, boolean showFilterSysApp) {
		AppPickerDialog f = new AppPickerDialog();
		
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("m_userData", userData);
		args.putInt("m_type", type);
		args.putBoolean("m_showFilterSysApp", showFilterSysApp);
		args.putStringArrayList("m_defLstPackageName", lstPackageName);
		f.setArguments(args);
		
		return f;
		
		
	}
	
	private static final String TAG = AppPickerDialog.class.getSimpleName();
	/**
	 * Passed to AppListLoader as its mode; the loader builds a different app list for each of the
	 * three values.
	 */
	public static int TYPE_ALL = 0;
	public static int TYPE_MAIL = 1;
	public static int TYPE_CALENDAR = 2;
	
	private int userData;
	private List<AppEntry> allApps;
	private List<AppEntry> nonSystemApps;
	private ArrayList<String> selectedPackages;
	private ArrayList<String> initialPackages;
	private int type;
	private View contentView;
	private AlertDialog dialog;
	private AppAdapter adapter;
	private boolean showFilterSysApp;
	private CheckedTextView filterCheckBox;
	/**
	 * True means system apps are hidden. This only matters when showFilterSysApp enabled the
	 * filter tab.
	 */
	private boolean filterSysApp = true;
	/**
	 * Returns the first selected row so the list can scroll to it, or 0 when nothing is selected.
	 */
	private int indexOfSelected(List<AppEntry> apps) {
		for (int i=0; i<apps.size(); i++) {
			if (isSelected(apps.get(i).getPackageName()))	
				return i;
		}
		
		return 0;
	}
	
	private boolean isSelected(String packageName) {
		
		for (int i=0; i<selectedPackages.size(); i++) {
			if (packageName.equalsIgnoreCase(selectedPackages.get(i)))				
				return true;			
		}
		return false;
	}
	
	
	
	
	/**
	 * Id 401 is also used by onDestroyView. The loader is initialised the first time and restarted
	 * otherwise, so a fresh AppListLoader for the current type comes from onCreateLoader. The
	 * bundle is ignored by onCreateLoader.
	 */
	private void startLoader() {
		Bundle args = new Bundle();
        args.putString("data", "undefine");	
     
        
        if (((Loader)getActivity().getSupportLoaderManager()
				.getLoader(401)) == null) {
        	getActivity().getSupportLoaderManager().initLoader(401,args,this);	
        } else {
        	getActivity().getSupportLoaderManager().restartLoader(401,args,this);
        }
        	
        
				
	}
	
	/**
	 * Removes the first case-insensitive match, or appends the name when there is none. The 8-item
	 * limit is enforced by the click handler, not here.
	 */
	private void toggleSelection(String packageName) {
		boolean handled = false;
		for (int i=0; i<selectedPackages.size(); i++) {
			if (packageName.equalsIgnoreCase(selectedPackages.get(i))) {
				handled = true;
				selectedPackages.remove(i);
				break;
			}
		}
		
		if (!handled) {
			selectedPackages.add(packageName);
		}
		
	}
	
	
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		
	}
	
	/**
	 * Back or an outside touch reports initialPackages, the same as the Cancel button.
	 */
	public void onCancel(DialogInterface dialog) {
		Fragment frag = getParentFragment();		
		if (frag instanceof SelectionListener) {
			SelectionListener listener = (SelectionListener)frag;
			listener.onSelectionCancelled(this.userData, this.initialPackages);
		}
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		int iconId = R.drawable.app_list_icon;
		
		FragmentActivity act = getActivity();
		
		// Read the dialog settings from the arguments.
		Bundle args = getArguments();
		if (args != null) {
			this.userData = args.getInt("m_userData");
			this.type = args.getInt("m_type");
			this.showFilterSysApp = args.getBoolean("m_showFilterSysApp");
			ArrayList<String> defPackages = args.getStringArrayList("m_defLstPackageName");
			selectedPackages = new ArrayList<String>();
			initialPackages = new ArrayList<String>();
			// Copied into two separate lists so that toggles change only selectedPackages while
			// initialPackages keeps the starting state.
			for (int i=0; i<defPackages.size(); i++) {
				selectedPackages.add(defPackages.get(i));
				initialPackages.add(defPackages.get(i));
			}
		}
		
		// After recreation the saved selection and filter replace the argument values.
		// initialPackages still comes from the arguments.
		if (savedInstanceState != null) {
			filterSysApp = savedInstanceState.getBoolean("m_filterSysApp");
			ArrayList<String> restoredPackages = savedInstanceState.getStringArrayList("m_defLstPackageName");
			selectedPackages = new ArrayList<String>();
			for (int i=0; i<restoredPackages.size(); i++) {
				selectedPackages.add(restoredPackages.get(i));
			}
			
		} else if (showFilterSysApp) {
			// Show system apps when a system app is already selected.
			PackageManager p = getActivity().getPackageManager();
			ApplicationInfo info;
			// Any system package in the initial list switches the filter off so that selection
			// stays visible. Unknown packages are logged and skipped.
			for (int i=0; i<initialPackages.size(); i++) {
				
				try {
					info = p.getApplicationInfo(initialPackages.get(i), 0);					
					if (info != null && ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 1)) {							
						filterSysApp = false;		
						break;
					}
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}							
			}						
		}
		
				
		
		// Any type other than mail or calendar keeps the generic list icon.
		if (this.type == TYPE_MAIL) {
			iconId = R.drawable.address_book_icon;
		} else if (this.type == TYPE_CALENDAR) {
			iconId = R.drawable.calendar_icon;
		}
		
		
		
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		contentView = inflater.inflate(R.layout.lay_app_picker, null);
		
				
		// OK hands over the live selectedPackages list itself, while Cancel hands over
		// initialPackages.
		AlertDialog dialog = new AlertDialog.Builder(act)
		.setIcon(iconId)
		.setTitle(R.string.msg_selectMultiOptions)
		.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Fragment frag = getParentFragment();
				if (frag instanceof SelectionListener)
				{
					SelectionListener listener = (SelectionListener)frag;
					listener.onSelectionConfirmed(userData, selectedPackages);	
				}
			}
		})
		.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Fragment frag = getParentFragment();
				if (frag instanceof SelectionListener)
				{
					SelectionListener listener = (SelectionListener)frag;
					listener.onSelectionCancelled(userData, initialPackages);	
				}
			}
		})
		.create();
		
		
		
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
			}
		});

		
		// Shared by the tab button and the checkbox. The checkbox is checked when system apps are
		// shown, the inverse of filterSysApp. Before the first load the adapter is null, so only
		// the flag flips and onLoadFinished applies it.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {				
				filterSysApp = !filterSysApp;
				filterCheckBox.setChecked(!filterSysApp);
				if (adapter!=null)
					adapter.setApps(filterSysApp?nonSystemApps:allApps);
			}
			
		};
		
		Button dummy = (Button)contentView.findViewById(R.id.filterTab);
		dummy.setOnClickListener(listener);
		filterCheckBox = (CheckedTextView)contentView.findViewById(R.id.filterApp);
		filterCheckBox.setOnClickListener(listener);
		filterCheckBox.setChecked(!filterSysApp);		
		
		
		ViewGroup filterTab = ((ViewGroup)contentView.findViewById(R.id.mainTab));
		// When the tab is hidden, nonSystemApps is never built and the full list is always shown.
		filterTab.setVisibility(showFilterSysApp?ViewGroup.VISIBLE:ViewGroup.GONE);		
						
		dialog.setView(contentView);
		
		this.dialog = dialog;
		this.dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		
        
       
		// Loading starts before the dialog is returned, and rows appear later in onLoadFinished
		// while the progress bar shows.
		startLoader();
        
        return dialog;
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
				
		// Cancels a running load for id 401 so it does not keep working after the views are gone.
		Loader loader = (Loader)getActivity()
				.getSupportLoaderManager().getLoader(401);
		if (loader != null && loader.isStarted()) {
			loader.cancelLoad();	
		}
			
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);		
			
	}

	
	public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> apps) {
		// A null or empty result leaves the progress bar visible and the list unset.
		if (apps == null || apps.size() <= 0)
			return;
		
	
		allApps = apps;		
		if (showFilterSysApp) {
			// Built only when the filter tab is shown, which is also the only case in which the
			// adapter uses it.
			this.nonSystemApps = new ArrayList<AppEntry>();		
			for (int i=0; i<allApps.size(); i++) {
				if (!allApps.get(i).isSystemApp())
					nonSystemApps.add(allApps.get(i));
			}	
		}
		
		
		
		// When the fragment is not resumed, the lists are stored but no views are touched.
		if (!isResumed())
            return;
		
		// For example, with showFilterSysApp true and filterSysApp true the adapter gets
		// nonSystemApps. If either is false, it gets allApps.
		adapter = new AppAdapter(getActivity(),showFilterSysApp&&filterSysApp?nonSystemApps:allApps);
		ProgressBar progress = ((ProgressBar)contentView.findViewById(R.id.progress));
		progress.setVisibility(View.GONE);
		
		ListView listView = ((ListView)contentView.findViewById(R.id.main_list)); 
				
		
		listView.setAdapter(adapter);
		if (Build.VERSION.SDK_INT < 5.0) {
				listView.setOverScrollMode(View.OVER_SCROLL_NEVER);				
		}
        listView.setSelector(R.drawable.listview_selector_holo_light);
        listView.setDivider(null);
		listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View view, int pos,
					long id) {
				AppEntry item = (AppEntry) AppPickerDialog.this.adapter.getItem(pos);
				
				// Adding is blocked once 8 packages are selected, but a tap on an already selected
				// row still removes it. For example, 8 selected becomes 7.
				if (!isSelected(item.getPackageName()) && selectedPackages.size() >= 8) {
					String strMsg = String.format(getActivity().getString(R.string.msg_multiOptionsLimitToN), 8);
					Toast.makeText(getActivity(), strMsg, Toast.LENGTH_LONG).show();
					return;
				}
				toggleSelection(item.getPackageName());
				
				AppAdapter appAdapter = AppPickerDialog.this.adapter;				
				appAdapter.notifyDataSetChanged();
				
			}
		});
        // Scrolls so the first selected app in the current list is at the top.
        int nIndex = indexOfSelected(this.adapter.getApps());
		listView.setSelectionFromTop(nIndex, 0);
		
	}
	
	

	/**
	 * Uses the type already read in onCreateDialog, which runs before startLoader.
	 */
	public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
		return new AppListLoader(getActivity(), type);
	}

	public void onLoaderReset(Loader<List<AppEntry>> loader) {
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
				
		// Stored under the same key as the argument list; onCreateDialog reads it back only from
		// the saved state.
		savedInstanceState.putStringArrayList("m_defLstPackageName", selectedPackages);
		savedInstanceState.putBoolean("m_filterSysApp", filterSysApp);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void onStop() {
		super.onStop();		
		
	}

}
