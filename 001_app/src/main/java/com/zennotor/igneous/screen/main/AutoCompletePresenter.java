/*
 * Presents code-completion suggestions for one editor key per instance: results from
 * AutoCompleteCodeAnalyzer are posted to the AutoCompleteView adapter, and the popup is shown or
 * hidden with fade animations. A request starts in tryShow, which completes at once when the
 * ProjectBuilder is ready or defers to a one-shot build listener. It ends in notifyFinished, which
 * fires the CompletionCallback and clears the static requestPending flag. On an item click,
 * buildSuggestion turns the encoded suggestion into PairResult edits, possibly an import line,
 * plus a caret value for the CompletionListener. The static maps, the name list and its letter
 * index are shared by all instances.
 */
package com.zennotor.igneous.screen.main;

import android.content.res.Resources;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.io.DebugLog;
import app.io.FileUtils;
import app.io.SafeRunner;
import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.BracketPairer.PairResult;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.tree.JCTree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;
import settings.Prefs;

public class AutoCompletePresenter implements AutoCompleteListAdapter.ItemEventListener {

	/**
	 * Presenters by key; bindUnits matches these keys against the absolute paths of the
	 * compilation units' source files.
	 */
	public static final HashMap<String, AutoCompletePresenter> presenters = new HashMap<String, AutoCompletePresenter>();
	/**
	 * Prefix typed so far, per key; buildSuggestion cuts it from inserted text and may shorten the
	 * stored value by its last character.
	 */
	public static final HashMap<String, String> prefixes = new HashMap<String, String>();
	/**
	 * One build listener per key, added by the constructor so that unregister and releaseAll can
	 * remove it; put replaces any earlier entry for the key.
	 */
	public static final HashMap<String, ProjectBuilder.BuildListener> buildListeners = new HashMap<String, ProjectBuilder.BuildListener>();
	/**
	 * Entry keys from ProjectBuilder, loaded by ensureNames and ordered by simple name through
	 * sortNames.
	 */
	public static final ArrayList<String> allNames = new ArrayList<String>();
	public static boolean namesLoaded;
	/**
	 * Layout from buildIndex over 'A'..'z': slots 0 and 1 hold the bounds, then one first-position
	 * slot per character, 60 entries in all.
	 */
	public static int[] letterIndex = new int[26];
	public static final List<String> javaKeywords;
	/**
	 * Rebuilt by loadKeywords over 'a'..'z' from the first 51 keywords, giving 28 slots.
	 */
	public static int[] keywordIndex = new int[26];

	static {
		javaKeywords = new ArrayList<String>();
		final int[][][] sections = (int[][][]) Array.newInstance(int.class, 26, 0, 3);
		// Runs at class load, so BaseActivity.appContext must already be set when this class is
		// first used.
		loadKeywords(BaseActivity.appContext.getResources());
	}

	/**
	 * Shared by every presenter: set by tryShow and cleared only in notifyFinished, so while one
	 * request is open all presenters refuse new ones.
	 */
	public static boolean requestPending;
	public final String key;
	public final AutoCompleteView popup;
	public final int popupWidth;
	public final ProjectBuilder builder = ProjectBuilder.requireInstance();
	public final int shortAnimDuration;
	public CompletionCallback callback;
	public CompletionListener listener;
	/**
	 * True while a fade-in or fade-out runs; tryShow and hide do nothing meanwhile.
	 */
	public volatile boolean animating;
	/**
	 * When set, the next showPopup skips showing and ends the request instead.
	 */
	public volatile boolean cancelled;
	/**
	 * Set when showing starts, cleared when hiding begins or completes or when a deferred
	 * completion fails; reported by isOverlayShown.
	 */
	public volatile boolean visibilityPending;
	/**
	 * Written after each finished build; when true, tryShow goes through completeNow, and
	 * ensureNames reloads the names.
	 */
	public volatile boolean forceRefresh;
	public JCTree.JCCompilationUnit unit;
	/**
	 * Suggestion indices whose placement carries the prefix length instead of having the prefix
	 * cut from the text; must be non-null whenever a prefix is stored.
	 */
	public static int[] activeLines;

	public void setCallback(final CompletionCallback callback) {
		this.callback = callback;
	}

	public void setCompletionListener(final CompletionListener listener) {
		this.listener = listener;
	}

	/**
	 * Routes the popup's item events to this presenter and registers a build listener under the
	 * key, so finished builds update forceRefresh until unregister or releaseAll removes it.
	 */
	public AutoCompletePresenter(final String key, final AutoCompleteView popup)
			throws InstantiationException {
		this.popup = popup;
		this.key = key;
		this.popup.setItemClickListener(this);
		shortAnimDuration = this.popup.getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		// fadeInAnimation is a field initializer, so it already exists when this body runs.
		fadeInAnimation.setDuration(shortAnimDuration);
		popupWidth = this.popup.getResources().getDimensionPixelSize(
				R.dimen.auto_complete_width);
		final ProjectBuilder.BuildListener listener = new ProjectBuilder.BuildListener() {
			@Override
			public void onUpdate(final Project project,
								 final int status, final int stage) {
			}

			@Override
			public void onFinished(final Project project) {
				// Forces a name reload on the next request when a rebuild is pending or the names
				// were never loaded.
				forceRefresh = builder.isRebuildRequested() || !namesLoaded;
			}

			@Override
			public void onProgress(final Project project, final int stage, final int total) {

			}
		};
		ProjectBuilder.registerListener(listener);
		buildListeners.put(key, listener);
	}

	/**
	 * Register presenter for a key.
	 */
	public static AutoCompletePresenter register(final String key,
												 final AutoCompletePresenter presenter) {
		// Replaces any presenter already stored for the key.
		presenters.put(key, presenter);
		return presenter;
	}

	/**
	 * Removes the build listener registered for a key.
	 */
	public static void unregister(final String key) {
		// Removal from ProjectBuilder is asynchronous; the presenter itself stays in presenters.
		final ProjectBuilder.BuildListener listener = buildListeners.remove(key);
		if (listener != null) {
			ProjectBuilder.removeListenerAsync(listener);
		}
	}

	/**
	 * Removes all build listeners and clears the analyzer's tree cache.
	 */
	public static void releaseAll() {
		for (final Map.Entry<String, ProjectBuilder.BuildListener> entry : buildListeners
				.entrySet()) {
			final ProjectBuilder.BuildListener listener = entry.getValue();
			ProjectBuilder.removeListenerAsync(listener);
		}
		buildListeners.clear();
		AutoCompleteCodeAnalyzer.treeCache.clear();
	}

	/**
	 * Leaves build listeners registered; unregister or releaseAll remove those.
	 */
	public static void clearRegistry() {
		presenters.clear();
		prefixes.clear();
	}

	public AutoCompleteView getPopupView() {
		return popup;
	}

	public int getPopupWidth() {
		return popupWidth;
	}

	/**
	 * Passes -1 as the end, unlike updateRange, and does not check whether the builder is ready.
	 */
	public boolean update(final CharSequence input, final int position) {
		DebugLog.logInfo("VVVV", "UPDATE\t" + input);
		final AutoCompleteCodeAnalyzer.CompletionResult result = AutoCompleteCodeAnalyzer.complete(
				key, input, position, -1);
		return showResult(result);
	}

	public boolean updateRange(final CharSequence input,
			final int start, final int end) {
		// Without a ready builder no completion runs and false is returned.
		if (builder.isReady()) {
			final AutoCompleteCodeAnalyzer.CompletionResult result = AutoCompleteCodeAnalyzer
					.complete(key, input, start, end);
			return showResult(result);
		}
		return false;
	}

	/**
	 * Returns false without side effects when the popup is visible, animating or any request is
	 * open. Otherwise it opens a request and returns true, unless immediate completion found no
	 * items; the deferred path also returns true and leaves the request open until the build
	 * finishes.
	 */
	public boolean tryShow(final InfoOverlayView overlay,
			final CharSequence input, final int position, final float x,
			final float y, final float rawY, final boolean animate) {
		if (popup.getVisibility() == View.VISIBLE || (animating)
				|| (requestPending)) {
			return false;
		} else {
			DebugLog.logInfo("VVVV", forceRefresh + "\t" + input);
			// Set before either path so that any later tryShow is refused until notifyFinished
			// runs.
			requestPending = true;
			if (builder.isReady()) {
				boolean showed;
				if (forceRefresh) {
					showed = completeNow(input, position);
				} else {
					final AutoCompleteCodeAnalyzer.CompletionResult result = AutoCompleteCodeAnalyzer
							.complete(key, input, position);
					showed = showResult(result);
				}
				if (!showed) {
					// Ends the request with didShow false; notifyFinished always returns false.
					return notifyFinished(false);
				} else {
					// Queued after the runnable posted by showResult, so the adapter holds the new
					// items before the popup appears.
					popup.post(() -> showPopupAndFinish(overlay, x, y, rawY, animate));
				}
			} else {
				// Builder busy: requestPending stays set until this one-shot listener ends the
				// request after the build.
				final AutoCompletePresenter presenter = this;
				// Completes once the running build has finished
				ProjectBuilder.registerListener(new ProjectBuilder.BuildListener() {

					private void showAndFinish(final InfoOverlayView view,
							final float left, final float top, final float focusY,
							final boolean fade) {
						presenter.showPopup(view, left, top, focusY, fade);
						if (presenter.callback != null) {
							presenter.callback.onFinished(true);
						}
						presenter.callback = null;
						presenter.dismiss();
					}

					@Override
					public void onUpdate(final Project project,
										 final int status, final int stage) {
					}

					@Override
					public void onFinished(final Project project) {
						// Remove after use
						ProjectBuilder.removeListenerAsync(this);
						// Any failure here still ends the request: the catch resets the flags,
						// reports false to the callback and dismisses.
						try {
							boolean showed;
							if (presenter.builder.isRebuildRequested()) {
								showed = presenter.completeNow(input, position);
							} else {
								final AutoCompleteCodeAnalyzer.CompletionResult result = AutoCompleteCodeAnalyzer
										.complete(presenter.key, input, position);
								showed = presenter.showResult(result);
							}
							if (!showed) {
								// dismiss reports didShow false to the callback and closes the
								// request.
								presenter.dismiss();
							} else {
								presenter.popup.post(() -> showAndFinish(overlay, x, y,
										rawY, animate));
							}
						} catch (final Exception e) {
							presenter.animating = presenter.visibilityPending = false;
							if (presenter.callback != null) {
								presenter.callback.onFinished(false);
							}
							presenter.callback = null;
							presenter.dismiss();
						}
					}

					@Override
					public void onProgress(Project project, int stage, int total) {

					}
				});
			}
			return true;
		}
	}

	/**
	 * Shows the popup, then closes the request. In the non-animated path showPopup has already
	 * fired the callback with true, so the check below finds it null.
	 */
	private void showPopupAndFinish(final InfoOverlayView overlay, final float x,
			final float y, final float rawY, final boolean animate) {
		showPopup(overlay, x, y, rawY, animate);
		final CompletionCallback current = callback;
		if (current != null) {
			current.onFinished(true);
		}
		callback = null;
		// The callback is null by now, so dismiss only clears requestPending.
		dismiss();
	}

	/**
	 * Reloads names when needed and re-sorts them before completing, so letterIndex matches
	 * allNames.
	 */
	public final boolean completeNow(final CharSequence input, final int position) {
		ensureNames();
		sortNames();
		return showResult(AutoCompleteCodeAnalyzer.complete(key, input, position));
	}

	/**
	 * Orders keys by simpleNameOf rather than by the full string, so the index built afterwards
	 * groups them by the first character of the simple name.
	 */
	public final void sortNames() {
		Collections.sort(allNames, new Comparator<String>() {

			@Override
			public int compare(final String o1, final String o2) {
				final String name1 = simpleNameOf(o1);
				final String name2 = simpleNameOf(o2);
				return name1.compareTo(name2);
			}
		});
		letterIndex = buildIndex(allNames, 'A', 'z', true);
	}

	public final void showPopup(final InfoOverlayView overlay, final float x,
			final float y, final float rawY, final boolean animate) {
		// A cancelled show becomes the end of the request; dismiss returns false, which also
		// clears cancelled.
		if (cancelled) {
			cancelled = dismiss();
		} else {
			if (overlay.isShown()) {
				overlay.clear();
				overlay.postInvalidate();
			}
			// Set before any visibility change so that isOverlayShown reports the popup as coming
			// up.
			visibilityPending = true;
			popup.setLeft((int) x);
			popup.setTop((int) y);
			popup.requestFocusAt(rawY, false);
			if (animate) {
				animating = true;
				popup.setVisibility(View.VISIBLE);
				popup.startAnimation(fadeInAnimation);
			} else {
				popup.setVisibility(View.VISIBLE);
				popup.setAlpha(1);
				// Without animation the callback fires here with true, and the request closes
				// before showPopup returns.
				notifyFinished(true);
			}
			popup.requestLayout();
		}
	}

	/**
	 * Skipped when the popup is already invisible or an animation runs; the hide itself is posted
	 * to the UI thread.
	 */
	public void hide(final boolean animate) {
		if (popup.getVisibility() != View.INVISIBLE && !animating) {
			cancelled = false;
			visibilityPending = false;
			popup.post(() -> hidePopup(animate));
		}
	}

	private void hidePopup(boolean animate) {
		if (animate) {
			animating = true;
			final Animation animation = new Animation() {
				@Override
				public void applyTransformation(final float interpolatedTime,
						final Transformation t) {
					popup.setAlpha(1 - interpolatedTime);
					if (interpolatedTime == 1) {
						// Cleans up only if nothing reset animating while the fade ran.
						if (animating) {
							popup.adapter.setSuggestions(new Pair<>(new ArrayList<>(), new int[0]));
							popup.refreshSuggestions();
							popup.setVisibility(View.INVISIBLE);
							animating = false;
							visibilityPending = false;
						}
					}
				}
			};
			animation.setDuration(shortAnimDuration);
			popup.startAnimation(animation);
		} else {
			popup.adapter.setSuggestions(new Pair<>(new ArrayList<>(), new int[0]));
			popup.refreshSuggestions();
			popup.setVisibility(View.INVISIBLE);
			visibilityPending = false;
		}
	}

	/**
	 * Raises alpha from 0 to 1 over shortAnimDuration, which the constructor sets.
	 */
	public Animation fadeInAnimation = new Animation() {
		@Override
		public void applyTransformation(final float interpolatedTime,
				final Transformation t) {
			popup.setAlpha(interpolatedTime);
			if (interpolatedTime == 1) {
				// dismiss always returns false, so this clears animating; it also clears
				// requestPending and fires any callback still set with false.
				animating = dismiss();
			}
		}
	};

	/**
	 * Reads the callback into a local and nulls the field, so a later call does not fire it again;
	 * always returns false so callers can return its result directly.
	 */
	public final boolean notifyFinished(final boolean shown) {
		final CompletionCallback current = callback;
		if (current != null)
			current.onFinished(shown);
		callback = null;
		requestPending = false;
		return false;
	}

	public boolean dismiss() {
		return notifyFinished(false);
	}

	/**
	 * An empty item list posts nothing and returns false; otherwise true is returned before the
	 * adapter is updated on the UI thread.
	 */
	public final boolean showResult(final AutoCompleteCodeAnalyzer.CompletionResult result) {
		final List suggestions = result.items;
		if (suggestions.size() != 0) {
			popup.post(new Runnable() {
				@Override
				public void run() {
					popup.adapter.setSuggestions(new Pair<>(suggestions, result.ranges));
					popup.scrollToPosition(0);
					popup.refreshSuggestions();
				}
			});
			return true;
		}
		return false;
	}

	public boolean isShowAnimating() {
		return animating;
	}

	public boolean isOverlayShown() {
		return visibilityPending;
	}

	public void focusAt(final float rawY, final boolean adjust) {
		popup.requestFocusAt(rawY, adjust);
	}

	public boolean requestFocus() {
		return popup.requestFocus();
	}

	public interface CompletionListener {

		public void onSuggestions(final List<PairResult> suggestions,
				final int position);
	}

	private static boolean isNamesLoaded() {
		return namesLoaded;
	}

	public interface CompletionCallback {

		public void onFinished(final boolean didShow);
	}

	/**
	 * Builds an index holding low, high and then, for each character in
	 * between, the position of the first string starting with it.
	 */
	public static int[] buildIndex(final List<String> strings, final char low,
			final char high, final boolean compareSimple) {
		// One slot per character from low to high inclusive, plus the two bounds, so 'a'..'z'
		// needs 28 entries; slot 2 + c - low holds the first position of character c.
		final int[] index = new int[3 + high - low];
		index[0] = low;
		index[1] = high;
		// Because last starts at low, no position is written for strings beginning with low, so
		// that slot keeps its default 0; characters never seen also stay 0.
		char last = low;
		int i = 0;
		while (i < strings.size()) {
			String string = strings.get(i);
			if (compareSimple) {
				string = simpleNameOf(string);
			}
			// An empty string, or an empty simple name, throws here.
			final char first = string.charAt(0);
			if (first >= low && first <= high) {
				if (first != last) {
					// Example with low 'a': the sorted list "ant", "ape", "bee" writes 2 into slot
					// 3 for 'b'. A character that reappears after another one overwrites its slot
					// with the later run's position.
					index[(2 + first) - low] = i;
					last = first;
				}
			}
			i++;
		}
		return index;
	}

	@Override
	public void onItemClick(final int item) {
		// The listener must have been set through setCompletionListener; a null listener throws
		// here.
		final Pair<List<PairResult>, Integer> result = buildSuggestion(item);
		listener.onSuggestions(result.first, result.second);
	}

	/**
	 * Always drops the last character. With a '^' it returns what follows the last '^'; otherwise,
	 * with a '.', what follows the last '.'; with neither, the first character is dropped too.
	 * Examples: "Foo^barX" gives "bar", "a.b.CdX" gives "Cd", "xNameY" gives "Name".
	 */
	public static String simpleNameOf(final String prefixedName) {
		final int methodSign = prefixedName.lastIndexOf('^');
		final int packageSign = prefixedName.lastIndexOf('.');
		final boolean isMethod = methodSign != -1;
		final boolean isContained = !isMethod && packageSign == -1;
		if (isContained) {
			return prefixedName.substring(1, prefixedName.length() - 1);
		} else if (isMethod) {
			return prefixedName.substring(methodSign + 1,
					prefixedName.length() - 1);
		}
		return prefixedName.substring(packageSign + 1,
				prefixedName.length() - 1);
	}

	/**
	 * Returns 1 when element 3 of the ranges equals 1. Otherwise it returns the first j from 1 up
	 * to length - 2 with i <= ranges[j], and 0 when i <= ranges[0] or i exceeds every checked
	 * bound. Example with ranges {2, 5, 9, 0}: i 7 gives 2, i 1 gives 0, i 12 gives 0. The array
	 * needs at least four elements.
	 */
	public static int findSection(final int[] letterIndex, final int i) {
		if (letterIndex[3] == 1) {
			return 1;
		}
		final boolean notFirst = i > letterIndex[0];
		if (notFirst) {
			int j = notFirst ? 1 : 0;
			while (j < letterIndex.length - 1) {
				if (i > letterIndex[j]) {
					j++;
				} else {
					return j;
				}
			}
		}
		return 0;
	}

	/**
	 * Builds the text edits for the chosen suggestion together with the
	 * caret adjustment.
	 */
	public Pair<List<PairResult>, Integer> buildSuggestion(final int index) {
		try {
			final List<PairResult> list = new ArrayList<PairResult>();
			String name = popup.adapter.suggestions.first.get(index);
			final String previous = prefixes.get(key);
			// previousLength counts the leading characters of the inserted text that the user
			// already typed and that are cut off below.
			int previousLength = previous == null ? 0 : previous.length();
			PairResult.Placement placement = new PairResult.Placement(1);
			// For an index listed in activeLines the placement takes the prefix length instead,
			// and nothing is cut from the text. A null activeLines throws here, and the outer
			// catch returns the empty result.
			if (previousLength > 0) {
				for (final int i : activeLines) {
					if (i == index) {
						placement = new PairResult.Placement(3, previousLength);
						previousLength = 0;
						break;
					}
				}
			}
			boolean shouldAddImport = true;
			if (previous != null) {
				// A '!' in the stored prefix blocks the import and counts as one extra character:
				// it is taken off previousLength, or off the placement offset in mode 3, and the
				// stored prefix loses its last character. Example: "ab!" leaves previousLength 2
				// and stores "ab".
				if (previous.indexOf('!') != -1) {
					shouldAddImport = false;
					if (previousLength > 0) {
						previousLength--;
					} else if (placement.mode == 3) {
						placement = new PairResult.Placement(3, placement.offset - 1);
					}
					prefixes.put(key, previous.substring(0,
							previous.length() - 1));
				}
			}
			// The section comes from the ranges that accompany the items; see findSection.
			final int section = findSection(popup.adapter.suggestions.second,
					index);
			int position = -1;
			// A '%' marks the text to insert: what follows the last '%', minus the typed prefix.
			// Example: "x%foobar" with prefix "fo" inserts "obar".
			if (name.indexOf('%') != -1) {
				final String added = name.substring(name.lastIndexOf('%') + 1
						+ previousLength);
				list.add(new PairResult(added, -1, placement));
			} else if (popup.adapter.suggestions.second[3] == 1) {
				final int firstParen = name.indexOf('(');
				final int paramsSize = name.indexOf(')') - firstParen;
				final int delta = name.indexOf(':');
				// Computed from the name before the rewrite below. Example: "foo(int):V" has
				// simple name "oo(int):" of length 8, giving offset -11. Its parentheses hold
				// text, so the name becomes "foo(" plus rightParen plus ":V", position is 1, and
				// the inserted member text is "foo(" plus rightParen.
				final int offset = -3 - simpleNameOf(name).length();
				final boolean hasParams = firstParen != -1 && paramsSize > 1;
				if (hasParams) {
					name = name.substring(0, firstParen + 1) + LocalizedStrings.rightParen
							+ name.substring(delta);
					position = 1;
				} else {
					position = -1;
				}
				final String memberName;
				// Without a ':' these substring calls throw, and the outer catch returns the empty
				// result.
				if (name.indexOf('#') != -1) {
					memberName = name.substring(name.indexOf('#') + 1,
							name.indexOf(':'));
				} else {
					memberName = name.substring(0, name.indexOf(':'));
				}
				final PairResult pair1 = new PairResult(memberName, offset,
						placement);
				list.add(pair1);
			} else if (section != 0 && section != 1) {
				// Type suggestions add nothing without a bound compilation unit (see bindUnits).
				// simple is the name without its first and last characters, with '^' turned into
				// LocalizedStrings.point.
				if (unit != null) {
					final List declarations = unit.getImports();
					final JCTree unitPackage = (JCTree) unit.getPackageName();
					final String simple = name.substring(1, name.length() - 1).replaceAll("\\^", LocalizedStrings.point);
					final JCTree.JCClassDecl current = AutoCompleteCodeAnalyzer.enclosingClass;
					final boolean specUnit;
					if (current == null) {
						// specUnit, when true, suppresses the import below. It is checked against
						// the enclosing class's full name, or else the current package's, or with
						// an unnamed package through isSimpleName.
						specUnit = AutoCompleteCodeAnalyzer.currentUnit.packge.fullname.toString().isEmpty() ? AutoCompleteCodeAnalyzer.isSimpleName(name)
								: AutoCompleteCodeAnalyzer.isDirectMemberOf(
										AutoCompleteCodeAnalyzer.currentUnit.packge.fullname.toString(),
										simple);
					} else {
						final Type type = current.type;
						specUnit = AutoCompleteCodeAnalyzer.isDirectMemberOf(
								((Symbol.ClassSymbol) (type == null ? current.sym : type.tsym)).fullname.toString(),
								simple);
					}
					// Appends only the untyped part of the simple name. Array dimensions follow
					// when pendingArrayDims is set and the index is below its bound, and a pair of
					// parentheses follows in a new context or at or past that bound.
					if (simpleNameOf(name).length() > previousLength) {
						final String added = simpleNameOf(name).substring(
								previousLength)
								+ (AutoCompleteCodeAnalyzer.pendingArrayDims != null && index < AutoCompleteCodeAnalyzer.pendingArrayDims.second ? AutoCompleteCodeAnalyzer.pendingArrayDims.first
										: "")
								+ ((AutoCompleteCodeAnalyzer.newContext || (AutoCompleteCodeAnalyzer.pendingArrayDims != null && index >= AutoCompleteCodeAnalyzer.pendingArrayDims.second)) ? (LocalizedStrings.leftParen + LocalizedStrings.rightParen)
										: "");
						list.add(new PairResult(added, -1, placement));
					}
					// An import is added only for a qualified name outside the base package that
					// specUnit does not cover, and not when the prefix held '!'.
					if (shouldAddImport && !AutoCompleteCodeAnalyzer.isInBasePackage(name.replaceAll("\\^", LocalizedStrings.point))
							&& !specUnit && simple.indexOf('.') != -1) {
						int lastLine = -1;
						boolean onDemandImport = false;
						for (final Object declaration : declarations) {
							final JCTree.JCImport imp = (JCTree.JCImport) declaration;
							// An identical existing import sets -2 and stops the scan, so no
							// import is written; otherwise lastLine ends as the largest import end
							// position, which getEndPosition gives as a character offset.
							if (simple.equals(imp.qualid.toString())) {
								lastLine = -2;
								break;
							}
							final int line = imp.getEndPosition(unit.endPositions);
							if (line > lastLine) {
								lastLine = line;
							}
						}
						// With no imports, the import goes one character past the end of the
						// package clause, preceded by a blank line; without a package clause it
						// goes at offset 0 after a single newline.
						if (lastLine == -1) {
							if (unitPackage != null) {
								lastLine = unitPackage.getEndPosition(unit.endPositions) + 1;
								onDemandImport = true;
							} else {
								lastLine = 0;
								onDemandImport = false;
							}
						}
						if (lastLine >= 0) {
							final StringBuilder builder = new StringBuilder();
							if (onDemandImport) {
								builder.append("\n\n");
							} else {
								builder.append("\n");
							}
							builder.append(BaseActivity.appContext
									.getString(R.string.tag_import));
							builder.append(LocalizedStrings.space);
							builder.append(simple.replaceAll("\\^",
									LocalizedStrings.point));
							builder.append(LocalizedStrings.semicolon);
							final JCTree enclosing = AutoCompleteCodeAnalyzer.enclosingClass;
							// When the insertion point is the start of the enclosing class, two
							// newlines separate the import from it.
							if (enclosing != null
									&& lastLine == enclosing.getStartPosition()) {
								builder.append("\n\n");
							}
							final PairResult importResult = new PairResult(
									builder.toString(), lastLine);
							list.add(importResult);
							// A caret value of -2 accompanies an added import edit.
							position = -2;
						}
					}
				}
			} else if ((section != 0 || previousLength <= simpleNameOf(name).length())
					&& (section != 1 || previousLength <= name.length())) {
				// Reached only when the prefix fits: within the simple name for section 0, or
				// within the whole name for section 1.
				final int firstParen = name.indexOf('(');
				final int closeParen = name.indexOf(')');
				final boolean arrayAccess = section == 0 && firstParen != -1;
				Pair pair2 = null;
				final String paramsText = section == 0 ? trimMemberSuffix(name) : null;
				final PairResult pair1;
				// For section 1, BracketPairer.closeRest builds both the edit and the caret value
				// from the name and the prefix length.
				if (section == 1) {
					pair2 = BracketPairer.closeRest(name, previousLength);
					pair1 = (PairResult) pair2.first;
				} else {
					// Section 0 inserts trimMemberSuffix of the name. When the name has a '(', the
					// text after that parenthesis becomes rightParen, and the typed prefix is then
					// cut off.
					final String enumName = arrayAccess ? paramsText
							.substring(0, paramsText.indexOf('(') + 1)
							+ LocalizedStrings.rightParen
							: paramsText;
					final String added = enumName.substring(previousLength);
					pair1 = new PairResult(added, -1, placement);
				}
				list.add(pair1);
				if (pair2 != null) {
					position = (Integer) pair2.second;
				} else if (arrayAccess && closeParen - firstParen > 1) {
					position = 1;
				} else {
					position = -1;
				}
			} else {
				// Any other case adds no edit: the values are logged, an exception is recorded,
				// and the empty list is returned with position -1.
				Logger.getInstance().log(section + LocalizedStrings.space
						+ simpleNameOf(name).length() + LocalizedStrings.space
						+ previousLength + LocalizedStrings.space + name);
				Logger.getInstance().recordException(new Exception());
			}
			final Pair<List<PairResult>, Integer> ret = new Pair<List<PairResult>, Integer>(
					list, position);
			return ret;
		} catch (final Exception e) {
			SafeRunner.reportError(e);
		}
		return new Pair<List<PairResult>, Integer>(
				new ArrayList<PairResult>(), -1);
	}

	@Override
	public boolean onItemKey(int keyCode) {
		// Escape hides the popup, animated when the preference allows, and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
			hide(Prefs.isAnimationEnabled());
			return true;
		}
		return false;
	}

	public final void ensureNames() {
		// forceRefresh is not cleared here, since only the build listener rewrites it, so every
		// call reloads until a build finishes with no rebuild requested.
		if (!isNamesLoaded() || forceRefresh) {
			allNames.clear();
			allNames.addAll(ProjectBuilder.getAllEntryKeys());
			namesLoaded = true;
		}
	}

	/**
	 * Returns the text between the last '#' and the last ':', the text before the last ':' when
	 * there is no '#', or the input unchanged when it has neither. Examples: "T#bar(int):V" and
	 * "bar(int):V" both give "bar(int)". A '#' without a ':' after it throws.
	 */
	public static String trimMemberSuffix(final String input) {
		final int methodSign = input.lastIndexOf('#');
		final int packageSign = input.lastIndexOf(':');
		String trimmedInput;

		final boolean isMember = methodSign != -1;
		final boolean isContained = !isMember && packageSign == -1;
		if (isContained) {
			trimmedInput = input;
		} else if (isMember) {
			trimmedInput = input.substring(methodSign + 1, packageSign);
		} else {
			trimmedInput = input.substring(0, packageSign);
		}
		return trimmedInput;
	}

	public static void bindUnits(final Iterable<JCTree.JCCompilationUnit> units) {
		// Matches units to presenters by the absolute path of their source file
		for (final Map.Entry<String, AutoCompletePresenter> entry : presenters
				.entrySet()) {
			for (final JCTree.JCCompilationUnit unit : units) {
				final String name = FileUtils.absolutePathOf(unit.sourcefile.getName());
				if (name.equals(entry.getKey())) {
					// When several units share the path, the last one iterated wins.
					entry.getValue().unit = unit;
				}
			}
		}
	}

	/**
	 * Compares the word's position in javaKeywords with four fixed positions; an absent word gives
	 * -1 and so false.
	 */
	public static boolean isDeclKeyword(String text) {
		final int index = javaKeywords.indexOf(text);
		return index == 21 || index == 40 || index == 50 || index == 20;
	}

	public static boolean isExpressionKeyword(String text) {
		final int index = javaKeywords.indexOf(text);
		// True for eight fixed keyword positions; any other position, including -1 for an absent
		// word, is then compared with each operator, number and comment code.
		if (index != 29 && index != 35 && index != 43 && index != 44
				&& index != 22 && index != 15 && index != 23 && index != 31) {
			final byte[] codes = AutoCompleteCodeAnalyzer.concatBytes(CodeTokens.OPERATOR_CODES,
					CodeTokens.NUMBER_CODES, CodeTokens.COMMENT_CODES);
			for (final byte code : codes) {
				if (index == code) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public static void loadKeywords(final Resources resources) {
		final List<String> keywords = javaKeywords;
		// Each call appends the resource array, so the single call from the static initializer
		// fills the list once.
		Collections.addAll(javaKeywords,
				resources.getStringArray(R.array.java_keywords));
		final char first = 'a';
		// This local shadows the field; it views the first 51 entries and throws when the array
		// holds fewer.
		final List<String> javaKeywords = keywords.subList(0, 51);
		// Keywords are indexed as they stand, without simpleNameOf, over 'a'..'z'.
		keywordIndex = buildIndex(javaKeywords, first, 'z', false);
	}
}
