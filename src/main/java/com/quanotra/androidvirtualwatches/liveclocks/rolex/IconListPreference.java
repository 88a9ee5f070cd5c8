/*
 * Shows a ListPreference with an icon on its own row and a picture beside each entry in its
 * dialog. The constructor reads the row icon and the entry-icon array from the IconPreference
 * styleable. onBindView puts the row icon into the widget layout. onPrepareDialogBuilder replaces
 * the dialog's rows and click handling with a custom adapter. Each dialog row's radio button is
 * checked from the stored value, and a tap stores the matching entry value and closes the dialog.
 */
package com.quanotra.androidvirtualwatches.liveclocks.rolex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quanotra.androidvirtualwatches.liveclocks.R;

/**
 * A ListPreference that shows an icon on its row and a picture beside each entry of its dialog.
 * The icons come from the styleable IconPreference: icon for the row, entryIcons (an array of
 * drawables in the order of the entries) for the dialog.
 */
public class IconListPreference extends ListPreference {

	/**
	 * Row icon; it is replaced through setIcon and drawn on each bind.
	 */
	private Drawable mIcon;
	/**
	 * Resource id of the entry-icon typed array, or 0 when the attribute is absent.
	 */
	private int mEntryIconsId;

	public IconListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The TypedArray is recycled as soon as both attributes are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference);
		mIcon = a.getDrawable(R.styleable.IconPreference_icon);
		mEntryIconsId = a.getResourceId(R.styleable.IconPreference_entryIcons, 0);
		a.recycle();
		// The widget layout supplies the R.id.icon view that onBindView fills.
		setWidgetLayoutResource(R.layout.preference_icon);
	}

	@Override
	public void setIcon(Drawable icon) {
		mIcon = icon;
		// notifyChanged makes the list rebind the row, so the new drawable shows.
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(mIcon);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// ListPreference checks the entries and hides the OK button; the rows and the click are
		// replaced here.
		super.onPrepareDialogBuilder(builder);
		// Icons are loaded again each time the dialog opens. getView indexes them by row position,
		// so the array needs at least as many items as there are entries.
		TypedArray iconArray = getContext().getResources().obtainTypedArray(mEntryIconsId);
		final Drawable[] icons = new Drawable[iconArray.length()];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = iconArray.getDrawable(i);
		}
		iconArray.recycle();
		// findIndexOfValue gives -1 for a value that is not among the entry values, so no row is
		// checked.
		final int selected = findIndexOfValue(getValue());
		ArrayAdapter<CharSequence> rows = new ArrayAdapter<CharSequence>(getContext(),
				R.layout.image_list_preference_row, R.id.image_list_view_row_text_view, getEntries()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				TextView text = row.findViewById(R.id.image_list_view_row_text_view);
				Drawable icon = icons[position];
				// The icon is twice the text size, so 16 px text gives a 32 × 32 icon.
				// setCompoundDrawables draws with the drawable's own bounds, so they are set
				// first.
				int size = (int) (text.getTextSize() * 2);
				icon.setBounds(0, 0, size, size);
				text.setCompoundDrawables(icon, null, null, null);
				((RadioButton) row.findViewById(R.id.image_list_view_row_radio_button))
						.setChecked(position == selected);
				return row;
			}
		};
		builder.setSingleChoiceItems(rows, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is a row position, and it indexes the entry values that share the entries'
				// order.
				String value = getEntryValues()[which].toString();
				// The change listener may veto the value, and the dialog closes either way.
				if (callChangeListener(value)) {
					setValue(value);
				}
				dialog.dismiss();
			}
		});
	}
}
