package com.zennotor.igneous.screen.main;

import android.util.Pair;

import app.classgraph.ClassGraphBuilder;

import classmodel.ClassInfo;
import classmodel.FieldInfo;
import classmodel.MethodInfo;
import classmodel.Type2;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.builder.JavacTask;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.project.visitor.AutoCompleteTreeVisitor;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.parser.Tokens;
import com.sun.tools.javac.parser.e_2;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Log;

import app.io.DebugLog;
import app.io.LocalizedStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

import parsing.c_2;

import pc.j_2;
import pc.k_2;

import app.ui.JavacSession;

public class AutoCompleteCodeAnalyzer {
	
	public static JCTree.o_2 currentUnit;
	public static JCTree.n_2 enclosingClass;
	public static int cursorPos;
	public static String basePackage;
	public static List<String> candidates;
	public static boolean newContext;
	public static Pair<String, Integer> pendingArrayDims;
	public static e_2 tokenScanner;
	public static e_2 stringScanner;
	public static Tokens.Token tokenAtCursor;
	public static final HashMap<String, HashMap<int[], JCTree>> treeCache = new HashMap<String, HashMap<int[], JCTree>>() {
		
		@Override
		public void clear() {
			
			super.clear();
			AutoCompleteCodeAnalyzer.rangeCache.clear();
		}
	};
	
	public static final HashMap<String, int[][]> rangeCache = new HashMap<String, int[][]>();
	public static final Log parseLog;
	public static final c_2 parserFactory;
	public static final Log stringLog;
	public static final c_2 stringParserFactory;
	public static Comparator<String> candidateOrder;
	
	static {
		com.sun.tools.javac.util.d_2 context = new com.sun.tools.javac.util.d_2();
		parseLog = Log.O(context);
		parserFactory = c_2.a(context);
		com.sun.tools.javac.util.d_2 context2 = new com.sun.tools.javac.util.d_2();
		stringLog = Log.O(context2);
		stringParserFactory = c_2.a(context2);
		// Classes directly inside the base package come first, the rest is ordered by simple name.
		candidateOrder = new Comparator<String>() {
			
			public boolean firstIsBase;
			public boolean secondIsBase;
			
			@Override
			public int compare(String first, String second) {
				
				firstIsBase = isInBasePackage(first);
				secondIsBase = isInBasePackage(second);
				return !firstIsBase && !secondIsBase ? CompletionEngine.simpleName(first).compareTo(CompletionEngine.simpleName(second)) : firstIsBase ? secondIsBase ? CompletionEngine.simpleName(first).compareTo(CompletionEngine.simpleName(second)) : -1 : 1;
			}
		};
	}
	
	/**
	 * Completion result: the typed text, the suggested items and the group boundaries of the items.
	 */
	public static class CompletionResult {
		
		public List<String> items;
		public int[] ranges;
		public CharSequence text;
		
		public CompletionResult() {
			
			items = new ArrayList<String>();
			ranges = new int[0];
		}
		
		public CompletionResult(List<String> items) {
			
			this.items = items;
			ranges = new int[] {-1, -1, items.size(), 0};
		}
		
		public CompletionResult(CharSequence text, List<String> items, int[] ranges) {
			this(items);
			this.text = text;
			this.ranges = ranges;
		}
	}

	public static List<JCTree> collectEnclosingTrees(JCTree.o_2 tree, List<Tokens.Token> tokens, final int cursor) {
		
		final ArrayList<JCTree> result = new ArrayList<JCTree>();
		final oc.a_2 context = tree.p;
		final Tokens.Token lastToken = tokenAtCursor == null ? tokens.get(tokens.size() - 1) : tokenAtCursor;
		tree.l0(new com.sun.tools.javac.tree.f_2() {
				
				public final boolean encloses(JCTree tree) {
					
					return cursor > tree.a_5 && cursor <= tree.N(context);
				}
				
				public final boolean isAtOrPastEnd(JCTree tree, int position) {
					
					return position >= tree.N(context);
				}
				
				// Decides whether a member is kept in the copied class or block body.
				public final boolean isMemberInRange(JCTree tree, int position, boolean afterEnd) {
					
					if (tree instanceof JCTree.z0_2) {
						JCTree varType = ((JCTree.z0_2) tree).f;
						if (varType != null) {
							return afterEnd ? isAtOrPastEnd(tree, position) : position < varType.a_5 || position >= tree.N(context);
						}
						return false;
					}
					
					if (tree instanceof JCTree.f0_2) {
						JCTree returnType = ((JCTree.f0_2) tree).e;
						if (returnType != null) {
							if (!afterEnd && (position < returnType.a_5 || position >= tree.N(context)) || afterEnd && isAtOrPastEnd(tree, position)) {
								return true;
							}
						}
					}
					
					return false;
				}
				
				@Override
				public void K(JCTree.j0_2 tree) {
					
					if (encloses(tree)) {
						result.add(tree);
					}
					super.K(tree);
				}
				
				@Override
				public void X(JCTree.e_2 tree) {
					
					if (tree.b != null) {
						if (cursor > tree.getStartPosition() && cursor - 1 <= tree.N(context) && lastToken.a != Tokens.TokenKind.SEMI) {
							result.add(tree);
						}
					}
				}
				
				@Override
				public void H(JCTree.f0_2 tree) {
					
					if (cursor > tree.a_5 && cursor < tree.N(context)) {
						result.add(tree);
						super.H(tree);
					}
				}
				
				@Override
				public void n(JCTree.j_2 tree) {
					
					if (cursor > tree.a_5 && cursor < tree.N(context)) {
						JCTree.j_2 t = (JCTree.j_2) tree.clone();
						result.add(t);
						k_2 kept = new k_2<>();
						for (JCTree.o0_2 u : tree.d) {
							if (cursor > tree.a_5 && isMemberInRange(u, cursor, true)) {
								kept.add(u);
							}
						}
						t.d = kept.v();
						super.n(tree);
					}
				}
				
				@Override
				public void V(JCTree.s0_2 tree) {
					
					if (isAtOrPastEnd(tree, cursor)) {
						result.add(tree);
					}
					super.V(tree);
				}
				
				@Override
				public void g0(JCTree.z0_2 tree) {
					
					if (tree.f != null) {
						if (cursor > tree.f.a_5 && cursor <= tree.N(context) && lastToken.a != Tokens.TokenKind.SEMI) {
							result.add(tree);
						}
					}
				}
				
				@Override
				public void T(JCTree.o_2 tree) {
					
					result.add((JCTree) tree.clone());
					super.T(tree);
				}
				
				@Override
				public void r(JCTree.n_2 tree) {
					
					if (cursor > tree.a_5 && (cursor < tree.N(context) || lastToken.a == Tokens.TokenKind.CLASS)) {
						JCTree.n_2 t = (JCTree.n_2) tree.clone();
						result.add(t);
						k_2 kept = new k_2<>();
						for (JCTree u : tree.l) {
							if (isMemberInRange(u, cursor, false)) {
								kept.add(u);
							}
						}
						t.l = kept.v();
						super.r(tree);
					}
				}
				
				@Override
				public void i(JCTree.g0_2 tree) {
					
					if (tree != null) {
						if (cursor > tree.a_5 && cursor <= tree.N(context)) {
							result.add(tree);
							k0(tree.f);
						}
					}
				}
				
				@Override
				public void v(JCTree.t_2 block) {
					
					for (JCTree s : block.c) {
						s.l0(this);
					}
					if (block.c.size() == 1) {
						if (block.c.get(0) instanceof JCTree.z_2 || block.c.get(0) instanceof JCTree.l0_2) {
							if (cursor > block.a_5 && cursor <= block.N(context) + 1) {
								result.add((JCTree) block.c.get(0));
							}
						}
					}
				}
			});
		return result;
	}
	
	public static List<Tokens.Token> tokenizeUntil(CharSequence parsableContent, CharSequence methodName, int pos) {
		
		List<Tokens.Token> tokens = new ArrayList<Tokens.Token>();
		parseLog.p(JavacSession.findSourceFile(JavacTask.pendingFileName));
		tokenScanner = parserFactory.b(parsableContent, false);
		tokenScanner.a();
		if (methodName == null) {
			return new ArrayList<Tokens.Token>();
		}
		boolean isMethod = methodName.equals(LocalizedStrings.point);
		Tokens.Token token;
		while (true) {
			token = tokenScanner.d();
			if (token == Tokens.f || token.a == Tokens.TokenKind.EOF || (isMethod ? (pos < token.b + tokenText(token).length()) : (pos <= token.b + tokenText(token).length()))) {
				break;
			}
			tokens.add(token);
			tokenScanner.a();
		}
		if (token != Tokens.f) {
			if (token.a != Tokens.TokenKind.EOF) {
				if (pos >= token.b + tokenText(token).length()) {
					tokenAtCursor = token;
				}
			}
		}
		if (tokens.isEmpty()) {
			tokens.add(Tokens.f);
		}
		return tokens;
	}
	
	public static boolean followsExtends(List<Tokens.Token> tokenList) {
		
		return tokenList.get(tokenList.size() - 1).a == Tokens.TokenKind.EXTENDS;
	}
	
	public static boolean isCompilationUnit(JCTree tree) {
		
		return tree instanceof JCTree.o_2;
	}
	
	public static boolean isVariableDecl(JCTree tree) {
		
		return tree instanceof JCTree.z0_2;
	}
	
	public static boolean isVariableNameContext(JCTree tree, List<Tokens.Token> tokens) {
		
		if (tree instanceof JCTree.z_2 && cursorPos > tree.N(currentUnit.p)) {
			return true;
		}
		if (tree instanceof JCTree.l0_2) {
			return true;
		}
		if (isPastArrayType(tree)) {
			return true;
		}
		if (isVariableDecl(tree)) {
			JCTree.z0_2 t = (JCTree.z0_2) tree;
			JCTree varType = t.f;
			if (varType != null && cursorPos > varType.N(currentUnit.p) && t.f.N(currentUnit.p) == tokens.get(tokens.size() - 1).c) {
				JCTree init = t.i;
				if (init == null || cursorPos < init.a_5) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isEnumDecl(JCTree tree) {
		
		return isClassDecl(tree) && tree.b.b.i0();
	}
	
	public static boolean isInterfaceDecl(JCTree tree) {
		
		return isClassDecl(tree) && tree.b.b.l0();
	}
	
	public static boolean isNewExpression(JCTree tree, List<Tokens.Token> tokens) {
		
		return tree instanceof JCTree.j0_2 || tokens.get(tokens.size() - 1).a == Tokens.TokenKind.NEW;
	}
	
	public static Pair<Boolean, ClassInfo> lookupClass(String fullName) {
		
		Map[] maps = ProjectBuilder.getEntryMaps();
		ClassInfo classInfo = (ClassInfo) maps[0].get(fullName);
		boolean isNonRuntime = classInfo == null;
		return new Pair<Boolean, ClassInfo>(isNonRuntime, isNonRuntime ? (ClassInfo) ProjectBuilder.getEntryMaps()[1].get(fullName) : classInfo);
	}
	
	public static boolean isInMethodHeader(JCTree tree) {
		
		return tree instanceof JCTree.f0_2 && cursorPos > tree.getStartPosition() && cursorPos <= ((JCTree.f0_2) tree).n.getStartPosition();
	}
	
	public static boolean inBlock(JCTree tree, List<JCTree> stack) {
		
		return tree instanceof JCTree.j_2 || stack.size() > 1 && stack.get(stack.size() - 2) instanceof JCTree.j_2;
	}
	
	public static boolean isClassDecl(JCTree tree) {
		
		return tree instanceof JCTree.n_2;
	}
	
	public static boolean isTry(JCTree tree) {
		
		return tree instanceof JCTree.s0_2;
	}
	
	public static boolean isSimpleName(String name) {
		
		return name.indexOf('.') == -1;
	}
	
	public static boolean isPastArrayType(JCTree tree) {
		
		return tree instanceof JCTree.e_2 && cursorPos > tree.N(currentUnit.p);
	}
	
	public static boolean isDirectMemberOf(String outerClassName, String className) {
		
		return outerClassName.length() < className.length() && className.indexOf('.') != -1 && className.substring(0, className.lastIndexOf('.')).equals(outerClassName);
	}
	
	public static boolean isPlainClassDecl(JCTree tree) {
		
		return isClassDecl(tree) && !tree.b.b.l0() && !tree.b.b.i0();
	}
	
	public static boolean inImplementsClause(JCTree tree, List<Tokens.Token> tokenList) {
		
		if (tokenList.get(tokenList.size() - 1).a == Tokens.TokenKind.IMPLEMENTS) {
			return true;
		}
		if (tree instanceof JCTree.n_2) {
			JCTree.n_2 t = (JCTree.n_2) tree;
			j_2<JCTree.u_2> interfaces = t.i;
			if (interfaces != null && interfaces.size() > 0) {
				Tokens.TokenKind kind = tokenAtCursor == null ? tokenList.get(tokenList.size() - 1).a : tokenAtCursor.a;
				if (kind == Tokens.TokenKind.COMMA) {
					if (cursorPos >= t.i.get(Math.min(0, t.i.size() - (tokenAtCursor == null ? 1 : 2))).N(currentUnit.p)) {
						return !(tokenScanner.d() == Tokens.f || tokenScanner.d() == tokenAtCursor && tokenScanner.d().a == Tokens.TokenKind.LBRACE);
					}
				}
			}
		}
		return false;
	}
	
	public static boolean isTypeKeyword(Tokens.Token token) {
		
		return token.a == Tokens.TokenKind.CLASS || token.a == Tokens.TokenKind.INTERFACE || token.a == Tokens.TokenKind.ENUM;
	}
	
	// True while the name of a class, interface or enum is being typed.
	public static boolean isTypeNameDeclaration(JCTree tree, List<Tokens.Token> tokens) {
		
		if (isClassDecl(tree) && (tokenAtCursor == null ? tokens.size() >= 2 : tokens.size() >= 1)) {
			final Tokens.Token lastToken = tokenAtCursor == null ? tokens.get(tokens.size() - 1) : tokenAtCursor;
			final Tokens.Token currToken = tokens.get(tokenAtCursor == null ? tokens.size() - 2 : tokens.size() - 1);
			if (tokenAtCursor != null || lastToken.a != Tokens.TokenKind.IDENTIFIER || !isTypeKeyword(currToken)) {
				if (tokenAtCursor == null || tokens.size() < 3) {
					return false;
				}
				if (tokenAtCursor.a != Tokens.TokenKind.IDENTIFIER || tokens.get(tokens.size() - 1).a != Tokens.TokenKind.IDENTIFIER || !isTypeKeyword(tokens.get(tokens.size() - 2))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public static boolean isPrimitiveTypeName(String className) {
		
		int index = className.indexOf('[');
		if (index != -1) {
			className = className.substring(0, index);
		}
		return className.equals(byte.class.getName()) || className.equals(short.class.getName()) || className.equals(int.class.getName()) || className.equals(float.class.getName()) || className.equals(long.class.getName()) || className.equals(char.class.getName()) || className.equals(double.class.getName()) || className.equals(boolean.class.getName());
	}
	
	public static boolean allowsLocalMembers(JCTree tree, List<Tokens.Token> tokens) {
		
		return !isInMethodHeader(tree) && !followsTypeKeyword(tree, tokens) && !isTypeNameDeclaration(tree, tokens) && !inSupertypeClause(tree, tokens) && !isNewExpression(tree, tokens);
	}
	
	public static boolean allowsKeywordCandidates(JCTree tree, List<Tokens.Token> tokens) {
		
		return !followsTypeKeyword(tree, tokens) && !inSupertypeClause(tree, tokens);
	}
	
	public static boolean isInBasePackage(String name) {
		
		return name.length() >= 11 && name.substring(0, 11).equals(basePackage) && name.substring(11).indexOf('.') == -1;
	}
	
	public static boolean inSupertypeClause(JCTree tree, List<Tokens.Token> tokens) {
		
		return followsExtends(tokens) || inImplementsClause(tree, tokens);
	}
	
	public static boolean followsTypeKeyword(JCTree tree, List<Tokens.Token> tokens) {
		
		if (isClassDecl(tree)) {
			return isTypeKeyword(tokens.get(tokens.size() - 1));
		}
		return false;
	}
	
	public static boolean allowsClassCandidates(JCTree tree, List<Tokens.Token> tokens) {
		
		return !followsTypeKeyword(tree, tokens) && !isTypeNameDeclaration(tree, tokens);
	}
	
	public static boolean precedesStatement(JCTree tree, int position) {
		
		return tree instanceof JCTree.g0_2 && position < tree.a_5;
	}
	
	public static String tokenText(Tokens.Token token) {
		
		if (token.a == Tokens.TokenKind.IDENTIFIER) {
			return token.e().toString();
		} else if (token.a == Tokens.TokenKind.STRINGLITERAL || token.a == Tokens.TokenKind.INTLITERAL || token.a == Tokens.TokenKind.LONGLITERAL || token.a == Tokens.TokenKind.FLOATLITERAL || token.a == Tokens.TokenKind.DOUBLELITERAL || token.a == Tokens.TokenKind.CHARLITERAL) {
			return token.h();
		} else if (token.a == Tokens.TokenKind.ERROR) {
			return "";
		} else {
			return token.a.name;
		}
	}
	
	// Records the ranges of all string literals so that no completion is offered inside them.
	public static void indexStringLiterals(String fileName, CharSequence content) {
		
		synchronized (AutoCompleteTreeVisitor.positionsByName) {
			stringLog.p(JavacSession.findSourceFile(JavacTask.pendingFileName));
			stringScanner = stringParserFactory.b(content, false);
			stringScanner.a();
			while (true) {
				Tokens.Token token = stringScanner.d();
				if (token == Tokens.f) {
					return;
				}
				if (token.a == Tokens.TokenKind.EOF) {
					break;
				}
				if (token.a == Tokens.TokenKind.STRINGLITERAL) {
					Map positions = AutoCompleteTreeVisitor.positionsByName;
					boolean contains = false;
					if (positions.containsKey(fileName)) {
						for (int[] ints : (int[][]) positions.get(fileName)) {
							if (ints[0] == token.b && ints[1] == token.c) {
								contains = true;
								break;
							}
						}
					}
					if (!contains) {
						AutoCompleteTreeVisitor.addStringRange(fileName, new int[] {token.b, token.c});
					}
				}
				stringScanner.a();
			}
		}
	}
	
	public static CompletionResult complete(String fileName, CharSequence methodName, int cursorPosition) {
		
		return complete(fileName, methodName, cursorPosition, -1);
	}
	
	public static CompletionResult complete(String fileName, CharSequence methodName, int cursorPosition, int nodePosition) {
		
		CompletionResult result = new CompletionResult();
		try {
			// Waits until a running build releases the lock.
			synchronized (ProjectBuilder.LOCK) {
			}
			result = computeCompletions(fileName, methodName, cursorPosition, nodePosition);
		} catch (Throwable throwable) {
		}
		return result;
	}
	
	public static CompletionResult computeCompletions(String fileName, CharSequence methodName, int cursorPosition, int nodePosition) {
		
		CharSequence originalName = methodName;
		Map positions = AutoCompleteTreeVisitor.positionsByName;
		synchronized (positions) {
			if (positions.containsKey(fileName)) {
				for (int[] ints : (int[][]) positions.get(fileName)) {
					if (cursorPosition > ints[0] && cursorPosition < ints[1]) {
						return new CompletionResult();
					}
				}
			}
		}
		newContext = false;
		pendingArrayDims = null;
		tokenAtCursor = null;
		CompletionEngine.groupStarts = new int[0];
		cursorPos = cursorPosition;
		
		int[] currRange = new int[2];
		int[] softRange = new int[2];
		int[] classRange = new int[2];
		int[] closestRange = new int[2];
		int[][] ranges = rangeCache.get(fileName);
		
		if (ranges == null) {
			return new CompletionResult();
		}
		
		for (int[] range : ranges) {
			if (cursorPosition >= range[0])
				if (range[0] >= currRange[0]) {
					if (cursorPosition > currRange[1] || range[1] <= currRange[1]) {
						if (range[0] != range[1]) {
							currRange = range;
						}
					}
				}
			if (nodePosition != -1)
				if (nodePosition >= range[0]) {
					if (softRange[0] <= range[0] || softRange[1] > nodePosition) {
						if (range[0] != range[1]) {
							softRange = range;
						}
					}
				}
			if (cursorPosition >= range[0] && cursorPosition < range[1]) {
				if (range[0] >= closestRange[0] || range[1] < closestRange[1]) {
					closestRange = range;
				}
			}
		}
		for (int[] range : ranges) {
			if (cursorPosition >= range[0]) {
				if (range[0] >= classRange[0]) {
					if (cursorPosition > classRange[1] || range[1] <= classRange[1]) {
						if (range[0] != range[1]) {
							if (treeCache.get(fileName).get(range) instanceof JCTree.n_2) {
								classRange = range;
							}
						}
					}
				}
			}
		}
		enclosingClass = (JCTree.n_2) treeCache.get(fileName).get(classRange);
		JCTree currTree = treeCache.get(fileName).get(currRange);
		JCTree softTree = nodePosition == -1 ? null : treeCache.get(fileName).get(softRange);
		JCTree closeTree = treeCache.get(fileName).get(closestRange);
		DebugLog.logInfo("VVVVV", currTree + "\t" + softTree + "\t" + cursorPosition);
		if (currTree == null) {
			if (!treeCache.containsKey(fileName) || treeCache.get(fileName).isEmpty()) {
				return new CompletionResult();
			}
			currTree = treeCache.get(fileName).get(0);
		} else if (currTree instanceof JCTree.t_2) {
			if (((JCTree.t_2) currTree).c.get(0) instanceof JCTree.z_2) {
				currTree = ((JCTree.t_2) currTree).c.get(0);
			}
		}
		String parsableContent;
		try {
			parsableContent = fileName.equals(DiagnosticOverlay.lastSnapshot[0]) ? DiagnosticOverlay.lastSnapshot[1] : currentUnit.f.getCharContent(true).toString();
		} catch (Exception e) {
			Logger.getInstance().logException(e);
			return new CompletionResult();
		}
		if (cursorPosition > 0 && parsableContent.length() > 1) {
			if (parsableContent.charAt(cursorPosition - 1) == '\'') {
				return new CompletionResult();
			}
		}
		List<Tokens.Token> tokens = tokenizeUntil(parsableContent, methodName, cursorPosition);
		currentUnit = (JCTree.o_2) treeCache.get(fileName).get(ranges[0]);
		List<JCTree> stack = collectEnclosingTrees(currentUnit, tokens, cursorPosition);
		CompletionResult completionResult;
		boolean isCursorLocal = cursorPosition <= currRange[1];
		if (nodePosition != -1) {
			if (methodName != null && cursorPosition == nodePosition && !isCursorLocal) {
				return buildCompletions(methodName, fileName, stack, tokenizeUntil(parsableContent, methodName, cursorPosition), cursorPosition);
			}
			int diff = -1;
			if (currTree != null && softTree != null && currTree.equals(softTree)) {
				diff = cursorPosition - softTree.a_5;
				if (diff != 0 && (softTree instanceof JCTree.z_2)) {
					String nodeStr = softTree.toString();
					int nameLength = methodName == null ? 0 : methodName.length();
					if (diff <= nodeStr.length() + nameLength) {
						if (methodName != null) {
							nodeStr = nodeStr.substring(0, nodePosition - softTree.a_5) + String.valueOf(methodName) + nodeStr.substring(nodePosition - softTree.a_5, cursorPosition - softTree.a_5 - nameLength);
							completionResult = buildCompletions(nodeStr, fileName, stack, tokenizeUntil(parsableContent, methodName, cursorPosition), cursorPosition);
						} else {
							completionResult = buildCompletions(nodeStr.substring(0, cursorPosition - softTree.a_5), fileName, stack, tokenizeUntil(parsableContent, methodName, cursorPosition), cursorPosition);
						}
						return completionResult;
					}
				}
			}
			if (diff == 0) {
				return buildCompletions("", fileName, stack, tokenizeUntil(parsableContent, methodName, cursorPosition), cursorPosition);
			} else {
				return new CompletionResult();
			}
		}
		if (methodName == null && (currTree instanceof JCTree.z_2)) {
			return buildCompletions(currTree.toString().substring(0, cursorPosition - currTree.a_5), fileName, stack, tokenizeUntil(parsableContent, methodName, cursorPosition), cursorPosition);
		}
		boolean isContained = currTree instanceof JCTree.z_2;
		if (currTree instanceof JCTree.t_2) {
			if (((JCTree.t_2) currTree).c.get(0) instanceof JCTree.w_2) {
				currTree = ((JCTree.t_2) currTree).c.get(0);
			}
		}
		if (closeTree instanceof JCTree.t_2) {
			if (((JCTree.t_2) closeTree).c.get(0) instanceof JCTree.w_2) {
				closeTree = ((JCTree.t_2) closeTree).c.get(0);
			}
		}
		CharSequence query = new StringBuilder()
				.append(isCursorLocal && isContained ? (currTree.toString().length() > 1 ? currTree.toString().substring(0, cursorPosition - currTree.a_5) : currTree.toString()) : "")
				.append("").append((Object) methodName).toString();
		int nodeDiff = 0;
		if (methodName != null) {
			if (methodName.length() == 1 && methodName.toString().charAt(0) == '.') {
				query = originalName;
			} else {
				boolean shifted = false;
				if (methodName.toString().indexOf('.') == -1 && (isCursorLocal || cursorPosition - methodName.length() <= currRange[1] && parsableContent.charAt(Math.max(0, cursorPosition - methodName.length())) == '.')) {
					if (currTree instanceof JCTree.w_2 || closeTree instanceof JCTree.w_2) {
						JCTree.w_2 field = (JCTree.w_2) (currTree instanceof JCTree.w_2 ? currTree : closeTree);
						query = new StringBuilder().append(LocalizedStrings.point)
								.append(!field.d.toString().equals("<error>") && isCursorLocal ? field.d.toString() : "")
								.append((Object) methodName).toString();
						nodeDiff = query.length() - methodName.length();
						shifted = true;
					}
				}
				if (!shifted && methodName.length() > 0 && methodName.toString().indexOf('.') == -1 && !(closeTree instanceof JCTree.g0_2)) {
					if (methodName.length() <= 1 && methodName.charAt(0) == '.') {
						query = LocalizedStrings.point;
					} else if (closeTree instanceof JCTree.w_2) {
						query = LocalizedStrings.point + methodName;
					} else if (closeTree instanceof JCTree.t_2 && ((JCTree.t_2) closeTree).c.get(0) instanceof JCTree.w_2) {
						query = LocalizedStrings.point + methodName;
					}
				}
			}
		}
		if (methodName != null && methodName.equals(query)) {
			if (tokenAtCursor != null && tokenAtCursor.a == Tokens.TokenKind.IDENTIFIER) {
				query = tokenAtCursor.e() + methodName.toString();
			}
		}
		completionResult = buildCompletions(!(closeTree instanceof JCTree.w_2) || methodName.toString().indexOf('.') == -1 ? query : originalName, fileName, stack, tokens, cursorPosition - nodeDiff);
		CompletionEngine.lastResults.put(fileName, completionResult != null && completionResult.text != null ? new StringBuilder().append(completionResult.text.toString()).append(currTree instanceof JCTree.w_2 ? (Object) Character.valueOf('!') : "").toString() : null);
		// Removes duplicate items and shrinks the group boundaries accordingly.
		if (!completionResult.items.isEmpty()) {
			for (int i = 0, len = completionResult.items.size(); i < len - 1; i++) {
				for (int j = i + 1; j < completionResult.items.size(); j++) {
					if (completionResult.items.get(i).equals(completionResult.items.get(j))) {
						completionResult.items.remove(j);
						int k = j - 1;
						k = CompletionEngine.groupOf(completionResult.ranges, k + 1);
						for (; k < 3; k++) {
							if (completionResult.ranges[k] != -1) {
								completionResult.ranges[k] -= 1;
							}
						}
						j--;
					}
				}
			}
		}
		return completionResult;
	}
	
	// Returns the innermost element type of an array type and the number of its dimensions.
	public static Pair<Type, Integer> arrayElementType(Type.f_2 type) {
		
		return type.v(new Types.d0_2<Pair<Type, Integer>, Void>() {
				
				@Override
				public Pair<Type, Integer> i(Type t, Void p) {
					
					Pair<Type, Integer> r = null;
					if (t instanceof Type.f_2) {
						Pair<Type, Integer> a = ((Type.f_2) t).g.v(this, p);
						if (a != null) {
							r = new Pair<Type, Integer>(a.first, a.second + 1);
						}
					} else if (!(t instanceof Type.m_2)) {
						r = new Pair<Type, Integer>(t, 0);
					}
					return r;
				}
			}, null);
	}
	
	public static Pair elementTypeOf(Type.f_2 type) {
		
		return arrayElementType(type);
	}
	
	// Returns the keyword indices (or, after -128, a suggested name) that fit the innermost tree.
	public static byte[] contextCodes(List<JCTree> stack, List<Tokens.Token> tokens, int firstChar) {
		
		byte[][] groups = new byte[4][];
		groups[0] = CodeTokens.OPERATOR_CODES;
		groups[1] = CodeTokens.NUMBER_CODES;
		groups[2] = CodeTokens.COMMENT_CODES;
		byte[] keywords = groups[3] = CodeTokens.KEYWORD_CODES;
		byte[] typeCodes = concatBytes(groups);
		JCTree node = stack.get(stack.size() - 1);
		if (isCompilationUnit(node)) {
			return new byte[] {};
		}
		if (isPlainClassDecl(node)) {
			return classBodyCodes(node, tokens, typeCodes);
		} else if (isInterfaceDecl(node)) {
			return interfaceBodyCodes(node, tokens, typeCodes);
		} else if (isEnumDecl(node)) {
			return enumBodyCodes(node, tokens, typeCodes);
		} else if (isVariableNameContext(node, tokens)) {
			return variableNameCodes(stack, tokens, firstChar);
		} else if (isVariableDecl(node)) {
			return variableDeclCodes(stack, tokens, firstChar);
		} else if (isInMethodHeader(node)) {
			return new byte[] {44};
		} else if (isNewExpression(node, tokens) || precedesStatement(node, cursorPos)) {
			return newExpressionCodes(stack, tokens);
		} else if (inBlock(node, stack)) {
			return concatBytes(new byte[] {}, keywords);
		} else if (isTry(node)) {
			return tryCodes(stack, tokens, firstChar);
		}
		return new byte[0];
	}
	
	public static byte[] enumBodyCodes(JCTree node, List<Tokens.Token> tokens, byte[] typeCodes) {
		
		int tokenIndex = tokens.size() - 1, ref = -1;
		while (tokenIndex > 0) {
			boolean isBefore = node.a_5 > tokens.get(tokenIndex).c;
			tokenIndex--;
			if (isBefore) {
				break;
			}
		}
		tokenIndex++;
		int index = 0;
		for (Tokens.Token t : tokens.subList(0, tokenIndex)) {
			if (t.a == Tokens.TokenKind.LBRACE) {
				// Members may follow once a semicolon closes the constant list after this brace.
				for (Tokens.Token u : tokens.subList(index + 1, tokens.size())) {
					if (u.a == Tokens.TokenKind.SEMI) {
						ref = t.b;
					}
					if (u.a == Tokens.TokenKind.LBRACE) {
						break;
					}
				}
			}
			index++;
		}
		return ref == -1 ? new byte[0] : typeCodes;
	}
	
	public static byte[] newExpressionCodes(List<JCTree> stack, List<Tokens.Token> tokens) {
		
		return concatBytes(new byte[] {}, CodeTokens.KEYWORD_CODES, new byte[] {tokens.get(tokens.size() - 1).a != Tokens.TokenKind.NEW ? (byte) 29 : (byte) 0});
	}
	
	public static byte[] interfaceBodyCodes(JCTree node, List<Tokens.Token> tokens, byte[] typeCodes) {
		
		if (isTypeNameDeclaration(node, tokens)) {
			return new byte[] {15};
		}
		return concatBytes(new byte[] {}, CodeTokens.COMMENT_CODES, CodeTokens.KEYWORD_CODES, typeCodes);
	}
	
	public static byte[] classBodyCodes(JCTree node, List<Tokens.Token> tokens, byte[] typeCodes) {
		
		if (isTypeNameDeclaration(node, tokens)) {
			return new byte[] {15, 22};
		}
		return typeCodes;
	}
	
	public static byte[] variableDeclCodes(List<JCTree> stack, List<Tokens.Token> tokens, int firstChar) {
		
		JCTree.z0_2 field = (JCTree.z0_2) stack.get(stack.size() - 1);
		Tokens.Token lastToken = tokenAtCursor;
		if (lastToken == null) {
			lastToken = tokens.get(tokens.size() - 1);
		}
		JCTree varType = field.f;
		if (varType == null) {
			return new byte[0];
		}
		Type type = varType.b;
		int tokenPos = lastToken.b;
		if (tokenPos != varType.a_5) {
			Symbol.j_2 symbol = field.l;
			if (symbol == null || tokenPos != symbol.j) {
				if (lastToken.a != Tokens.TokenKind.EQ && (tokenAtCursor == null || tokens.get(tokens.size() - 1).a != Tokens.TokenKind.EQ)) {
					if (lastToken.a == Tokens.TokenKind.NEW) {
						if (type instanceof Type.f_2) {
							Pair<Type, Integer> elType = arrayElementType((Type.f_2) type);
							if (elType == null) {
								return new byte[0];
							}
							byte aDimsBytes = (byte) ((elType.second <= 127 ? elType.second : 127) * -1);
							switch (elType.first.getKind()) {
								case BYTE:
									return new byte[] {aDimsBytes, 4};
								default:
									return concatBytes(new byte[] {aDimsBytes}, CodeTokens.KEYWORD_CODES);
							}
						}
						return new byte[0];
					}
					return stack.size() > 1 ? contextCodes(stack.subList(0, stack.size() - 1), tokens, firstChar) : CodeTokens.KEYWORD_CODES;
				}
				byte[] codes = {29, 30};
				if (!type.i0() && !(type instanceof Type.f_2)) {
					return codes;
				}
				return !type.f0() && !(type instanceof Type.f_2) ? concatBytes(codes, new byte[] {}) : codes;
			}
		}
		return stack.size() > 1 ? contextCodes(stack.subList(0, stack.size() - 1), tokens, firstChar) : new byte[0];
	}
	
	// Suggests a variable name derived from the declared type; the result starts with -128.
	public static byte[] variableNameCodes(List<JCTree> stack, List<Tokens.Token> tokens, int firstChar) {
		
		JCTree node = stack.get(stack.size() - 1);
		boolean isIdentifier = node instanceof JCTree.z_2;
		JCTree nameSource;
		String identifier;
		if (!isIdentifier && node instanceof JCTree.z0_2) {
			nameSource = ((JCTree.z0_2) node).f;
			if (nameSource instanceof JCTree.e_2) {
				do {
					nameSource = ((JCTree.e_2) nameSource).c;
				} while (nameSource instanceof JCTree.e_2);
				isIdentifier = nameSource instanceof JCTree.z_2;
				if (isIdentifier) {
					identifier = ((JCTree.z_2) nameSource).c.toString().toLowerCase();
				} else {
					identifier = ((JCTree.l0_2) nameSource).u0().name().toLowerCase();
				}
			} else {
				Type type = nameSource.b;
				if (type instanceof Type.f_2) {
					isIdentifier = ((Type.f_2) type).g instanceof Type.j_2;
					identifier = ((Type.f_2) type).g.b.N().toString();
				} else {
					isIdentifier = type instanceof Type.j_2;
					identifier = simpleClassName(type.b.N().toString().toLowerCase());
				}
				nameSource = node;
			}
		} else {
			if (node instanceof JCTree.e_2) {
				do {
					node = ((JCTree.e_2) node).c;
				} while (node instanceof JCTree.e_2);
				isIdentifier = node instanceof JCTree.z_2;
			}
			if (isIdentifier) {
				identifier = ((JCTree.z_2) node).c.toString().toLowerCase();
			} else {
				identifier = ((JCTree.l0_2) node).u0().name().toLowerCase();
			}
			nameSource = node;
		}
		if (identifier.charAt(0) != firstChar) {
			return new byte[0];
		}
		byte[] identifierBytes = isIdentifier ? identifier.getBytes() : new byte[] {(byte) identifier.charAt(0)};
		byte[] bytes = new byte[identifierBytes.length + 1];
		bytes[0] = -128;
		if (nameSource instanceof JCTree.l0_2) {
			bytes[1] = identifierBytes[0];
			return bytes;
		}
		for (int i = 0, skip = 1; i < identifierBytes.length; i++) {
			bytes[i + skip] = identifierBytes[i];
		}
		return bytes;
	}
	
	public static String simpleClassName(String name) {
		
		int p = name.lastIndexOf('.');
		int d = name.lastIndexOf('$');
		return (d != -1) ? name.substring(d + 1) : ((p != -1) ? name.substring(p + 1) : name);
	}
	
	public static byte[] tryCodes(List<JCTree> stack, List<Tokens.Token> tokens, int firstChar) {
		
		JCTree.s0_2 caller = (JCTree.s0_2) stack.get(stack.size() - 1);
		Tokens.Token lastToken = tokens.get(tokens.size() - 1);
		JCTree.j_2 body = caller.e;
		if (body != null && !body.d.isEmpty()) {
			stack.remove(stack.size() - 1);
			return contextCodes(stack, tokens, firstChar);
		}
		j_2<JCTree.m_2> catchers = caller.d;
		if (catchers != null && !catchers.isEmpty()) {
			return new byte[] {18};
		}
		if (lastToken.c == caller.N(((JCTree.o_2) stack.get(0)).p)) {
			return new byte[] {6, 18};
		}
		return new byte[0];
	}
	
	public static List<String> collectLocalMembers(CharSequence methodName, List<JCTree> stack, List<Tokens.Token> tokens, final int chr) {
		
		JCTree node = stack.get(stack.size() - 1);
		if (isVariableNameContext(node, tokens) || isNewExpression(node, tokens)) {
			return new ArrayList<String>();
		}
		final List<String> declaredNames = new ArrayList<String>();
		final List<String> fqNames = new ArrayList<String>();
		for (JCTree tree : stack) {
			if (tree instanceof JCTree.z0_2) {
				continue;
			}
			tree.l0(new com.sun.tools.javac.tree.f_2() {
					
					public String enclosingName = "";
					
					@Override
					public void g0(JCTree.z0_2 tree) {
						
						if (tree.d.toString().charAt(0) == chr) {
							Type type = tree.b;
							if (type instanceof Type.f_2) {
								Pair arr = AutoCompleteCodeAnalyzer.elementTypeOf((Type.f_2) type);
								if (arr == null) {
									return;
								}
								String elemType = ((Type) arr.first).toString();
								int dims = (Integer) arr.second;
								while (dims-- > 0) {
									elemType = elemType + LocalizedStrings.leftBracket + LocalizedStrings.rightBracket;
								}
								declaredNames.add(tree.d.toString() + LocalizedStrings.colon + elemType);
								return;
							}
							if (!(type instanceof Type.m_2)) {
								declaredNames.add(tree.d.toString() + LocalizedStrings.colon + tree.b.b.d.toString());
							}
						}
					}
					
					@Override
					public void H(JCTree.f0_2 tree) {
						
						if (tree.d.toString().charAt(0) == chr && !(tree.e.b instanceof Type.m_2)) {
							fqNames.add(tree.d.toString() + formatArgs(((Type.t_2) tree.b).g) + LocalizedStrings.colon + tree.e.toString());
						}
					}
					
					public final String formatArgs(List<Type> paramTypes) {
						
						final StringBuilder disp = new StringBuilder(LocalizedStrings.leftParen);
						int count = 1;
						for (Type param : paramTypes) {
							String typeName;
							if (param instanceof Type.f_2) {
								typeName = param.toString();
								if (typeName.indexOf('.') != -1) {
									typeName = typeName.substring(typeName.lastIndexOf('.') + 1);
								}
							} else {
								typeName = param.b.d.toString();
							}
							disp.append(typeName);
							disp.append(LocalizedStrings.space);
							disp.append("arg");
							disp.append(count);
							disp.append(LocalizedStrings.comma);
							disp.append(LocalizedStrings.space);
							count++;
						}
						// Drops the trailing separator.
						return (disp.length() > 1 ? disp.subSequence(0, (disp.length() - 2)) : disp).toString() + LocalizedStrings.rightParen;
					}
					
					@Override
					public void n(JCTree.j_2 block) {
						
						String oldEnclosingName = enclosingName;
						enclosingName = "";
						super.n(block);
						enclosingName = oldEnclosingName;
					}
					
					@Override
					public void r(JCTree.n_2 tree) {
						
						boolean isRefNested = !enclosingName.equals("");
						String oldEnclosingName = isRefNested ? enclosingName : null;
						for (JCTree t : tree.l) {
							if (!(t instanceof JCTree.n_2) && !(t instanceof JCTree.j_2)) {
								j0(t);
							}
						}
						if (isRefNested) {
							enclosingName = oldEnclosingName;
						}
					}
					
					@Override
					public void T(JCTree.o_2 tree) {
						
					}
				}
			);
		}
		declaredNames.addAll(fqNames);
		final List<String> typeNames = new ArrayList<String>();
		if (enclosingClass != null && enclosingClass.b != null && enclosingClass.b.b != null) {
			typeNames.add(LocalizedStrings.autocompleteLibrary + enclosingClass.b.b.N() + LocalizedStrings.semicolon);
			final CompletionResult retResult = expandClasses(methodName, typeNames, null, true, 0, 0);
			retResult.items.addAll(declaredNames);
			return retResult.items;
		} else {
			return declaredNames;
		}
	}
	
	public static List<String> suggestNewClasses(List<JCTree> stack, List<Tokens.Token> tokens, final int chr) {
		
		JCTree node = stack.get(stack.size() - 1);
		if (isVariableNameContext(node, tokens) || tokens.size() == 0) {
			return new ArrayList<String>();
		}
		ArrayList classNames = CompletionEngine.newClassNames;
		int[] newRanges = rangeFor(classNames, CompletionEngine.newClassRanges, chr);
		if (basePackage == null) {
			basePackage = BaseActivity.appContext.getString(com.zennotor.igneous.R.string.misc_base);
		}
		if (newRanges[1] > 0) {
			Tokens.Token lastToken = tokens.get(tokens.size() - 1);
			if (node instanceof JCTree.n_2 && inSupertypeClause(node, tokens)) {
				boolean areInterfacesExcluded = tokens.size() > 2 && tokens.get(tokens.size() - 3).a != Tokens.TokenKind.INTERFACE;
				areInterfacesExcluded = followsExtends(tokens) & areInterfacesExcluded;
				Collections.sort(candidates = new ArrayList<String>(classNames.subList(newRanges[0], newRanges[1])), candidateOrder);
				for (int i = 0, castCount = 0, len = candidates.size(); i < len; i++) {
					if (areInterfacesExcluded) {
						if ((lookupClass(candidates.get(i - castCount)).second.flags & 0x200) != 0) {
							candidates.remove(i - castCount);
							castCount++;
						}
					} else if ((lookupClass(candidates.get(i - castCount)).second.flags & 0x200) == 0) {
						candidates.remove(i - castCount);
						castCount++;
					}
				}
			} else {
				String exceptionTypeName = null;
				Pair<Type, Integer> chainedType = null;
				if (lastToken.a == Tokens.TokenKind.NEW) {
					if (isVariableDecl(node)) {
						JCTree varType = ((JCTree.z0_2) node).f;
						if (varType != null && varType.b instanceof Type.j_2 && varType.b.b != null) {
							exceptionTypeName = varType.b.b.N().toString();
						}
					}
					if (isVariableDecl(node)) {
						JCTree.u_2 f = ((JCTree.z0_2) node).f;
						if (f instanceof JCTree.e_2) {
							if (((JCTree.e_2) f).b instanceof Type.f_2) {
								chainedType = arrayElementType((Type.f_2) ((JCTree.e_2) f).b);
								if (chainedType != null) {
									exceptionTypeName = chainedType.first.b.N().toString();
								}
							}
						}
					}
					newContext = true;
				}
				Collections.sort(candidates = new ArrayList<String>(classNames.subList(newRanges[0], newRanges[1])), candidateOrder);
				if (exceptionTypeName != null) {
					String exTypeName = LocalizedStrings.autocompleteLibrary + exceptionTypeName.replaceAll("\\$", "^") + LocalizedStrings.semicolon;
					ClassInfo superCI = lookupClass(exTypeName).second;
					if (superCI == null) {
						Logger.getInstance().logException(new Exception(exTypeName));
					}
					ClassGraphBuilder.linkHierarchy(superCI);
					ClassGraphBuilder.linkMixins(superCI);
					ClassInfo[] related = superCI.subClasses;
					String[] classes = {exTypeName};
					String[] superClassNames = new String[0];
					for (int i = 0; i < 2; i++, related = superCI.implementors) {
						if (related != null) {
							int currLen = classes.length;
							classes = Arrays.copyOf(classes, related.length + currLen);
							for (ClassInfo relatedClass : related) {
								classes[currLen++] = new String(relatedClass.name);
							}
						}
					}
					for (String candidate : candidates) {
						for (String superClass : classes) {
							if (candidate.equals(superClass)) {
								superClassNames = Arrays.copyOf(superClassNames, superClassNames.length + 1);
								superClassNames[superClassNames.length - 1] = candidate;
								break;
							}
						}
					}
					Arrays.sort(superClassNames, candidateOrder);
					for (int i = superClassNames.length - 1; i >= 0; i--) {
						candidates.remove(superClassNames[i]);
						candidates.add(0, superClassNames[i]);
					}
					if (chainedType != null) {
						int dimCount = chainedType.second > 127 ? 127 : chainedType.second;
						StringBuilder sb = new StringBuilder();
						while (dimCount-- > 0) {
							sb.append(LocalizedStrings.leftBracket);
							sb.append(LocalizedStrings.rightBracket);
						}
						pendingArrayDims = new Pair<String, Integer>(sb.toString(), superClassNames.length);
						newContext = false;
					}
					if (candidates.remove(exTypeName)) {
						candidates.add(0, exTypeName);
					}
				}
			}
			return candidates;
		}
		return new ArrayList<String>();
	}
	
	// Returns the start and end index of the entries for the given letter.
	public static int[] rangeFor(List<String> list, int[] mainRanges, int letter) {
		
		int first = mainRanges[0];
		int last = mainRanges[1];
		if (letter >= first && letter <= last) {
			final int i = letter - first + 2;
			int s = mainRanges[i];
			int e = letter < last ? mainRanges[i + 1] : list.size() - 1;
			if (s == 0 && i > 2) {
				return new int[2];
			}
			if (e == 0) {
				for (int j = i + 2; j < last - first; j++) {
					e = mainRanges[j];
					if (e > 0) {
						break;
					}
				}
			}
			return new int[] {s, e == 0 ? list.size() : e};
		}
		return new int[2];
	}
	
	public static CompletionResult completeQualified(CharSequence methodName, String fileName, int cursorPosition, int[] ranges) {
		
		ArrayList<String> typeSources = new ArrayList<String>();
		Pair pair = AutoCompleteTreeVisitor.typesByName.get(fileName).get(cursorPosition);
		if (pair == null) {
			return new CompletionResult();
		}
		// Drops the leading dot.
		CharSequence memberName = methodName.charAt(0) == '.' ? methodName.subSequence(1, methodName.length()) : methodName;
		Type2 type = (Type2) pair.first;
		if (type instanceof AutoCompleteTreeVisitor.RawTypeName) {
			final List<String> autocompleteMembers = listMembers(type.toString(), memberName);
			ranges[2] += autocompleteMembers.size();
			filterByPrefix(memberName, autocompleteMembers, ranges, 0, true);
			return new CompletionResult(memberName, autocompleteMembers, ranges);
		}
		if (!(type instanceof ClassInfo)) {
			return new CompletionResult();
		}
		typeSources.add(new String(((ClassInfo) type).name));
		return expandClasses(memberName, typeSources, ranges, (Boolean) pair.second, 0, -1);
	}
	
	public static byte[] concatBytes(byte[]... bytes) {
		
		int totalSize = 0;
		for (byte[] b : bytes) {
			totalSize += b.length;
		}
		byte[] ret = new byte[totalSize];
		int j = 0;
		for (byte[] byt : bytes) {
			for (byte by : byt) {
				ret[j++] = by;
			}
		}
		return ret;
	}
	
	public static CompletionResult buildCompletions(CharSequence methodName, String fileName, List<JCTree> stack, List<Tokens.Token> tokens, int cursorPosition) {
		
		if (methodName.length() == 0) {
			return new CompletionResult(CompletionEngine.newClassNames);
		}
		
		char chr = methodName.charAt(0);
		
		DebugLog.logInfo("VVV", "" + methodName + "\t" + (int) chr + "\t" + CompletionEngine.newClassRanges.length);
		
		if (chr == '.') {
			return completeQualified(methodName, fileName, cursorPosition, new int[] {-1, -1, 0, 0});
		}
		
		methodName.toString().indexOf('.');
		methodName.length();
		int classesEnd = -1;
		if (chr >= 'A' && chr <= 'Z') {
			List<String> fieldNames = new ArrayList<String>();
			List<String> newNames = new ArrayList<String>();
			int localsEnd;
			if (allowsLocalMembers(stack.get(stack.size() - 1), tokens)) {
				fieldNames = collectLocalMembers(methodName, stack, tokens, chr);
				localsEnd = fieldNames.size() - 1;
			} else {
				localsEnd = -1;
			}
			if (allowsClassCandidates(stack.get(stack.size() - 1), tokens)) {
				newNames = suggestNewClasses(stack, tokens, chr);
			}
			int newEnd;
			if (newNames.size() > 0) {
				fieldNames.addAll(newNames);
				newEnd = fieldNames.size() - 1;
			} else {
				newEnd = -1;
			}
			if (fieldNames.size() == 0) {
				return new CompletionResult(fieldNames);
			}
			if (chr < 'Z') {
				return filterCompletions(methodName, fileName, fieldNames, tokens, cursorPosition, new int[] {localsEnd, -1, newEnd, 0});
			}
			ArrayList<String> validNames = new ArrayList<String>();
			if (localsEnd == -1) {
				localsEnd = 0;
			}
			for (int i = localsEnd; i < fieldNames.size(); i++) {
				String varName = fieldNames.get(i);
				char firstChar = CompletionEngine.simpleName(varName).charAt(0);
				if (firstChar < 'A' || firstChar > 'Z') {
					return filterCompletions(methodName, fileName, validNames, tokens, cursorPosition, new int[] {-1, -1, i - localsEnd, 0});
				}
				validNames.add(varName);
			}
			return filterCompletions(methodName, fileName, validNames, tokens, cursorPosition, new int[] {-1, -1, fieldNames.size(), 0});
		}
		if (chr >= 'a' && chr <= 'z') {
			List<String> fieldNames2 = new ArrayList<String>();
			List<String> fieldNames3 = new ArrayList<String>();
			List<String> fieldNames4 = new ArrayList<String>();
			int localsEnd;
			if (allowsLocalMembers(stack.get(stack.size() - 1), tokens)) {
				fieldNames2 = collectLocalMembers(methodName, stack, tokens, chr);
				localsEnd = fieldNames2.size() - 1;
			} else {
				localsEnd = -1;
			}
			if (allowsKeywordCandidates(stack.get(stack.size() - 1), tokens)) {
				fieldNames3 = suggestTypeNames(stack, tokens, chr);
			}
			int typesEnd;
			if (fieldNames3.size() > 0) {
				fieldNames2.addAll(fieldNames3);
				typesEnd = fieldNames2.size() - 1;
			} else {
				typesEnd = -1;
			}
			if (allowsClassCandidates(stack.get(stack.size() - 1), tokens)) {
				fieldNames4 = suggestNewClasses(stack, tokens, chr);
			}
			if (fieldNames4.size() > 0) {
				fieldNames2.addAll(fieldNames4);
				classesEnd = fieldNames2.size() - 1;
			}
			return filterCompletions(methodName, fileName, fieldNames2, tokens, cursorPosition, new int[] {localsEnd, typesEnd, classesEnd, 0});
		}
		
		return new CompletionResult(CompletionEngine.newClassNames);
	}
	
	public static CompletionResult filterCompletions(CharSequence methodName, String fileName, List<String> fieldNames, List<Tokens.Token> tokens, int cursorPosition, int[] ranges) {
		
		if (methodName.length() == 1) {
			return new CompletionResult(methodName, fieldNames, ranges);
		}
		if (methodName.toString().indexOf('.') != -1) {
			return completeQualified(methodName, fileName, cursorPosition, ranges);
		}
		List<String> filteredList = new ArrayList<String>(fieldNames);
		filterByPrefix(methodName, filteredList, ranges, 0, true);
		return new CompletionResult(methodName, filteredList, ranges);
	}
	
	// Drops the names that do not match; camel-case matches are moved to the end of the list.
	public static void filterByPrefix(CharSequence methodName, List<String> fieldNames, int[] ranges, int dotIndex, boolean useNameSuggestions) {
		
		int mNameLength = methodName.length();
		if (ranges[1] == -1) {
			int passes = ranges[2];
		}
		List<String> filtered = new ArrayList<String>();
		int totalCount = fieldNames.size();
		int dim = pendingArrayDims == null ? 0 : pendingArrayDims.second;
		int i = 0;
		int count = 0;
		while (i < totalCount) {
			String input = fieldNames.get(i);
			String varName;
			if (input.indexOf('%') != -1) {
				varName = input.substring(input.lastIndexOf('%') + 1);
			} else if (CompletionEngine.groupOf(ranges, i) == 2) {
				varName = CompletionEngine.simpleName(input);
			} else {
				varName = CompletionEngine.displayName(input);
			}
			boolean isPrefixMatch = false;
			boolean isCamelMatch = false;
			if (mNameLength <= varName.length()) {
				if (dotIndex == -1) {
					isPrefixMatch = varName.substring(0, mNameLength).contentEquals(methodName);
				} else if (varName.substring(dotIndex, mNameLength).equalsIgnoreCase(methodName.toString().substring(dotIndex))) {
					isPrefixMatch = true;
				} else if (methodName.length() > dotIndex && useNameSuggestions) {
					String query = methodName.toString();
					if (varName.contains(LocalizedStrings.leftParen)) {
						varName = varName.substring(0, varName.indexOf('('));
					}
					isCamelMatch = matchesCamelCase(query, varName);
				}
			}
			if (!isPrefixMatch && !isCamelMatch) {
				if (pendingArrayDims != null && count < dim) {
					pendingArrayDims = new Pair<String, Integer>(pendingArrayDims.first, pendingArrayDims.second - 1);
				}
				int previous = i - 1;
				fieldNames.remove(i);
				totalCount--;
				for (int k = CompletionEngine.groupOf(ranges, previous + 1); k < 3; k++) {
					if (ranges[k] != -1) {
						ranges[k]--;
					}
				}
				i = previous;
			}
			if (isCamelMatch) {
				fieldNames.remove(i);
				totalCount--;
				filtered.add(input);
				i--;
			}
			i++;
			count++;
		}
		CompletionEngine.groupStarts = new int[filtered.size()];
		int p = fieldNames.size();
		int index = 0;
		for (String object : filtered) {
			fieldNames.add(object);
			CompletionEngine.groupStarts[index] = p;
			index++;
			p++;
		}
	}
	
	public static List<String> suggestTypeNames(List<JCTree> stack, List<Tokens.Token> tokens, int chr) {
		
		byte[] pTypes = contextCodes(stack, tokens, chr);
		if (pTypes.length > 0 && pTypes[0] == -128) {
			List<String> list1 = new ArrayList<String>();
			list1.add(new String(pTypes, 1, pTypes.length - 1));
			return list1;
		}
		
		List typeNames = CompletionEngine.typeNames;
		int[] ranges = rangeFor(typeNames, CompletionEngine.typeRanges, chr);
		if (ranges[1] > 0 && pTypes.length > 0) {
			List<String> ret = new ArrayList<String>(typeNames.subList(ranges[0], ranges[1]));
			List<String> arrl2 = new ArrayList<String>();
			int count = 0;
			for (int i = 0, len = ret.size(); i < len; i++) {
				boolean isMatch = false;
				for (byte b : pTypes) {
					isMatch = (ranges[0] + i) == b;
					if (isMatch) {
						break;
					}
				}
				if (!isMatch) {
					ret.remove(i - count);
					count++;
				}
			}
			StringBuilder prefix = new StringBuilder();
			if (pTypes[0] < 0 && !ret.isEmpty()) {
				while (pTypes[0]++ < 0) {
					prefix.append(LocalizedStrings.leftBracket);
					prefix.append(LocalizedStrings.rightBracket);
				}
				if (prefix.length() > 0) {
					while (!ret.isEmpty()) {
						StringBuilder sb = new StringBuilder();
						String var = ret.remove(0);
						arrl2.add(sb.append(var).append(var.equals(BaseActivity.appContext.getString(com.zennotor.igneous.R.string.misc_new)) ? "" : (Object) prefix).toString());
					}
				}
			}
			return ret.isEmpty() ? arrl2 : ret;
		}
		return new ArrayList<String>();
	}
	
	// Lists the sub-packages (joined with '%') and the known classes of a package.
	public static List<String> listMembers(String prefix, CharSequence methodName) {
		
		if (JavacTask.javacTask.getElements().q(prefix) == null) {
			return new ArrayList<String>();
		}
		
		ArrayList<String> fullFetchList = new ArrayList<String>();
		ArrayList<String> autocompleteDroppable = new ArrayList<String>();
		
		for (String existingPath : ClassGraphBuilder.packageNames) {
			if (existingPath.length() > prefix.length()) {
				String head = existingPath.substring(0, prefix.length());
				if (head.equals(prefix)) {
					int dot = existingPath.substring(head.length() + 1).indexOf('.');
					String entry = head + "%" + existingPath.substring(head.length() + 1, dot == -1 ? existingPath.length() : dot + prefix.length() + 1);
					if (!fullFetchList.contains(entry))
						fullFetchList.add(entry.replaceAll("\\.", "%"));
				}
			}
			
		}
		for (Symbol s : JavacTask.javacTask.getElements().q(prefix).t0().m()) {
			String canonicalPath = LocalizedStrings.autocompleteLibrary + s.N().toString().replaceAll("\\$", "^") + LocalizedStrings.semicolon;
			if (lookupClass(canonicalPath).second != null) {
				autocompleteDroppable.add(canonicalPath);
			}
		}
		Collections.sort(autocompleteDroppable, candidateOrder);
		
		fullFetchList.addAll(autocompleteDroppable);
		return fullFetchList;
	}
	
	public static CompletionResult expandClasses(CharSequence methodName, List<String> classNames, int[] ranges, boolean includeInstance, int dotIndex, int group) {
		
		int[] groups = {-1, -1, -1, group == -1 ? 1 : 0};
		int size = classNames.size();
		for (int i = 0; i < size; i++) {
			ArrayList<String> staticMembers = new ArrayList<String>();
			String className = classNames.remove(0);
			if (group == -1) {
				group = CompletionEngine.groupOf(ranges, i);
			}
			if (group != 0 || !isPrimitiveTypeName(className)) {
				ArrayList<String> members = (ArrayList<String>) listMembers(className, methodName);
				classNames.addAll(members);
				groups[2] += members.size();
				Pair<Boolean, ClassInfo> entry = lookupClass(className);
				addClassMembers(entry, classNames, staticMembers, groups, className, group, includeInstance);
				ClassInfo[] superClasses = entry.second.superClasses;
				if (superClasses != null) {
					for (ClassInfo superClass : superClasses) {
						addClassMembers(lookupClass(new String(superClass.name)), classNames, staticMembers, groups, className, group, includeInstance);
					}
				}
				ClassInfo[] superInterfaces = entry.second.superInterfaces;
				if (superInterfaces != null) {
					for (ClassInfo superInterface : superInterfaces) {
						addClassMembers(lookupClass(new String(superInterface.name)), classNames, staticMembers, groups, className, group, includeInstance);
					}
				}
				if (!staticMembers.isEmpty()) {
					classNames.addAll(staticMembers);
				}
				if (includeInstance && !className.equals(BaseActivity.appContext.getString(com.zennotor.igneous.R.string.misc_object))) {
					for (MethodInfo method : ClassGraphBuilder.objectMethods) {
						if (!method.isConstructor() && (method.flags & 1) != 0) {
							classNames.add(method + LocalizedStrings.colon + method.returnType);
							groups[group]++;
						}
					}
				}
			}
		}
		filterByPrefix(methodName, classNames, groups, dotIndex, true);
		return new CompletionResult(methodName, classNames, groups);
	}
	
	// Adds fields and methods of a class; static ones are qualified with the class name.
	public static void addClassMembers(Pair<Boolean, ClassInfo> entry, List<String> members, List<String> staticMembers, int[] groups, String className, int group, boolean includeInstance) {
		
		if (!entry.first.booleanValue() && (entry.second.flags & 1) == 0) {
			return;
		}
		ClassInfo classInfo = entry.second;
		if (classInfo.fields == null) {
			Logger.getInstance().logException(new Exception(new String(entry.second.name)));
		} else {
			boolean isInterface = (classInfo.flags & 0x200) != 0;
			for (FieldInfo field : classInfo.fields) {
				if (entry.first.booleanValue() || (field.flags & 1) != 0) {
					if (!isInterface && (field.flags & 8) == 0) {
						if (includeInstance) {
							members.add(new String(field.name) + LocalizedStrings.colon + field.type);
							groups[group]++;
						}
					} else {
						staticMembers.add(CompletionEngine.simpleName(className) + LocalizedStrings.memberSeparator + new String(field.name) + LocalizedStrings.colon + field.type);
						groups[group]++;
					}
				}
			}
			MethodInfo[] methods = entry.second.methods;
			for (MethodInfo method : methods) {
				if (!method.isConstructor()) {
					short flags = method.flags;
					if ((flags & 8) != 0) {
						staticMembers.add(CompletionEngine.simpleName(className) + LocalizedStrings.memberSeparator + method + LocalizedStrings.colon + method.returnType);
						groups[group]++;
					} else if (includeInstance && (isInterface || (flags & 1) != 0)) {
						members.add(method + LocalizedStrings.colon + method.returnType);
						groups[group]++;
					}
				}
			}
		}
	}
	
	public static boolean matchesCamelCase(String query, String candidate) {
		
		if (query.length() > 1) {
			int[] boundaryIndices = new int[] {0};
			for (int i = 1; i < candidate.length(); i++) {
				char ch = candidate.charAt(i);
				if (ch >= 'A' && ch <= 'Z') {
					boundaryIndices = Arrays.copyOf(boundaryIndices, boundaryIndices.length + 1);
					boundaryIndices[boundaryIndices.length - 1] = i;
				}
			}
			if (boundaryIndices.length == 0) {
				return false;
			}
			for (int k = query.length() - 1; k > 0; k--) {
				int len = boundaryIndices.length;
				int skipped = 0;
				for (int l = 0; l < len; l++) {
					int j = boundaryIndices[l];
					if (Character.toLowerCase(query.charAt(k)) == Character.toLowerCase(candidate.charAt(j))
							&& candidate.length() >= query.length() && matchesCamelInitials(query, candidate, skipped, boundaryIndices)
							&& query.subSequence(k, query.length()).toString().equalsIgnoreCase(candidate.substring(j, Math.min(candidate.length(), query.length() + j - k)))) {
						return true;
					}
					skipped++;
				}
			}
		}
		return false;
	}
	
	public static boolean matchesCamelInitials(String query, String candidate, int index, int[] boundaryIndices) {
		
		int k = 0;
		int offset = 0;
		for (int i = 0; i < query.length() && k < boundaryIndices.length && boundaryIndices[k] + offset < candidate.length(); i++) {
			if (Character.toLowerCase(query.charAt(i)) == Character.toLowerCase(candidate.charAt(boundaryIndices[k] + offset))) {
				offset++;
			} else {
				if (i == 0 || k == boundaryIndices.length - 1) {
					return false;
				}
				i--;
				k++;
				offset = 0;
			}
		}
		return true;
	}
}
