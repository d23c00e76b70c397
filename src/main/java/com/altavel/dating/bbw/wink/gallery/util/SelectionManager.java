package com.altavel.dating.bbw.wink.gallery.util;

import com.altavel.dating.bbw.wink.gallery.model.ImageItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class handles media file item state. eg. selected, unselected etc.
 */

public class SelectionManager {

	private Set<ImageItem> selected;
	private Set<ImageItem> allItems;

	public boolean multiSelect;

	private SelectionListener listener;
	public int selectionCount;

	/**
	 * There is one shared instance. Call this before getInstance, because the sets stay null until
	 * initSets runs.
	 */
	public static SelectionManager getFreshInstance() {
		Holder.instance.initSets();
		return Holder.instance;
	}

	public static SelectionManager getInstance() {
		return Holder.instance;
	}

	private void initSets() {
		selected = new LinkedHashSet<>();
		allItems = new LinkedHashSet<>();
	}

	/**
	 * Items are kept in insertion order.
	 */
	public void addAllItems(List<ImageItem> items) {
		allItems.addAll(items);
	}

	/**
	 * If the image item is selected, de-select. Else select it
	 */
	public void toggleSelection(ImageItem item) {
		if (selected.contains(item)) selected.remove(item);
		else selected.add(item);
	}

	public boolean isSelected(ImageItem item) {
		return selected.contains(item);
	}

	/**
	 * Returns a list of the image items selected. If this option has multiselect
	 * enabled, return the total items list
	 */
	public ArrayList<ImageItem> getSelectedItems() {
		return (multiSelect ? getAllItems() : getCurrentSelectedItems());
	}

	/**
	 * Replaces the items a full preview pages through with the given folder's images.
	 */
	public void setPreviewImages(List<ImageItem> items) {
		allItems = new LinkedHashSet<>(items);
	}

	public ArrayList<ImageItem> getAllItems() {
		return new ArrayList<>(allItems);
	}

	public int getAllCount() {
		return getAllItems().size();
	}

	public int getCount() {
		return (multiSelect ? getAllCount() : getSelectedCount());
	}

	public int getSelectedCount() {
		return selected.size();
	}

	public ArrayList<ImageItem> getCurrentSelectedItems() {
		// Always returns a new list, so callers can change it without touching the selection.
		return selected.isEmpty() ? new ArrayList<>(new LinkedHashSet<>()) : new ArrayList<>(selected);
	}

	public void notifyCountChanged(final int count) {
		if (listener != null) listener.onCountChanged(count);
	}

	/**
	 * selectionCount is separate from the selected set. Resetting it leaves both sets unchanged
	 * and does not notify the listener.
	 */
	public void resetCount() {
		selectionCount = 0;
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	public interface SelectionListener {
		void onCountChanged(int count);
	}

	private static final class Holder {
		private static final SelectionManager instance = new SelectionManager();
	}

	private SelectionManager() {
	}
}
