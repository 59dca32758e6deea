/*
 * Keeps open code pages keyed by absolute file path, in the order they were added, each page
 * pairing a File with its text. Alongside the pages it keeps a separate array of paths marked as
 * modified, which updatePage grows and clearModified shrinks. Listeners are held through weak
 * references and are told of every modified update. Callers must look pages up with the same
 * absolute-path string that addPage used as the key.
 */
package com.zennotor.igneous;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.io.DebugLog;
import logging.Logger;

public class CodePageManager implements Serializable {

	/**
	 * Insertion-ordered map from absolute path to page; a path maps to at most one page.
	 */
	private final LinkedHashMap<String,com.zennotor.igneous.CodePageManager.CodePage> code = new LinkedHashMap<String,com.zennotor.igneous.CodePageManager.CodePage>();

	/**
	 * Paths of modified pages; each change builds a new array of exactly the right length, and
	 * updatePage never appends a path that is already present.
	 */
	private String[] modify = new String[0];

	/**
	 * Weak references let a listener be garbage-collected without being removed; cleared
	 * references stay in the list and are skipped when notifying.
	 */
	private final List<WeakReference<CodePageManager.PageListener>> listener = new ArrayList<WeakReference<CodePageManager.PageListener>>();

	
	public synchronized void addPage(File file, CharSequence content) {
		Logger.getInstance().logEvent("code_pager_manager_add");
		// Adding the same file again replaces its page under the same absolute-path key.
		code.put(file.getAbsolutePath(),new CodePage(file,content));
	}

	/**
	 * With global false the pages stay and only the modified list is emptied.
	 */
	public synchronized void clearPages(boolean global) {
		Logger.getInstance().logEvent("code_pager_manager_clear");
		if(global)
		{
		code.clear();
		}
		modify = new String[0];
	}
	
	public synchronized boolean containsPage(String file) {
		return code.containsKey(file) && code.get(file) != null;
	}
	
	public synchronized CharSequence getPageContent(String file) {
		return code.get(file) == null?null:CodePage.getCode(code.get(file));
	}

	public synchronized CharSequence getPageName(String file) {
		return CodePage.getFile(code.get(file)).getName();
	}

	/**
	 * Returns true only when the path is a page and appears in the modified list. The first loop
	 * stops at the match, so i equal to the array length means it was not found. For example,
	 * clearing b from [a,b,c] gives i=1 and a new array [a,c].
	 */
	public synchronized boolean clearModified(String file) {
		boolean contain = code.containsKey(file);
		if(!contain)
			return false;

		int i=0;
		for(String f:modify) {
			if(f!=null)
			if(f.equals(file))
				break;
			++i;
		}
		DebugLog.logInfo("VVV", i+"\t"+modify.length);
		if(i==modify.length)
			return false;
		
		String[] mod_new = new String[modify.length-1];
		int pnt = 0;
		int j=0;
		for(String f:modify) {
			if(pnt++!=i) {
			mod_new[j++] = f;
			}
		}
		modify = mod_new;
		
		return true;
	}

	/**
	 * Content is stored only if the page exists. When modified is true, listeners are notified and
	 * the path is marked modified even for an unknown path, and notification happens on every
	 * call, before the duplicate check.
	 */
	public synchronized void updatePage(String file, CharSequence content, boolean modified) {
		CodePage code_page = code.get(file);
		if (code_page != null) CodePage.setCode(code_page,content);

		if(!modified)
			return;

		if (!listener.isEmpty()) {
			for (WeakReference<PageListener> ref:listener) {
				PageListener pageListener = ref.get();
				if (pageListener != null) pageListener.onPageUpdated(file,content);
			}
		}
		
		for(String f:modify) {
			if(f.equals(file))
			return;
		}
		
		// Appends by copying into an array one slot longer, with the new path last.
		String[] mod_new = new String[modify.length+1];
		int i=0;
		for(String f:modify) {
			mod_new[i++] = f;
		}
		mod_new[i] = file;
		modify = mod_new;
	}

	public synchronized void removePage(String file) {
		Logger.getInstance().logEvent("code_pager_manager_remove");
		code.remove(file);
	}

	// RemovePageListener
	public void removePageListener(PageListener c) {
		// Matches on the listener each reference holds and removes only the first match;
		// references whose listener was collected are skipped, not pruned.
		for (int i=0;i<listener.size();++i) {
			WeakReference<PageListener> ref = listener.get(i);
			if (ref.get() != null)
				if (ref.get().equals(c)) {
					listener.remove(ref);
					break;
				}
		}
	}
	
	// AddPageListener
	public void addPageListener(PageListener c) {
		// Only a weak reference is kept, so the caller must hold its own strong reference for the
		// listener to keep receiving updates.
		listener.add(new WeakReference<CodePageManager.PageListener>(c));
	}

	public synchronized int size() {
		return code.size();
	}

	public static interface PageListener {
		public void onPageUpdated(String file, CharSequence content);
	}
	
	/**
	 * The static accessors take the page as their parameter instead of being instance methods.
	 */
	public static class CodePage implements Serializable {
		
		private final File file;
		private CharSequence code;

		public CodePage(File file, CharSequence content) {
			this.file = file;
			this.code = content;
		}
		
		public static CharSequence getCode(com.zennotor.igneous.CodePageManager.CodePage map) {
			return map.code;
		}

		public static File getFile(com.zennotor.igneous.CodePageManager.CodePage map) {
			return map.file;
		}
		
		public static CharSequence setCode(com.zennotor.igneous.CodePageManager.CodePage map, CharSequence code) {
			return map.code= code;
		}
	}

}
