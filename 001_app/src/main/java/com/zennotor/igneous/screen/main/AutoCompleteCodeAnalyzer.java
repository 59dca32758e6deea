/*
 * Computes code-completion suggestions for a Java source being edited, using javac trees and
 * ranges cached per file plus a javac scanner run over the current text. A call enters through
 * complete, and computeCompletions then picks the cached tree whose range surrounds the cursor,
 * tokenizes the text up to the cursor with tokenizeUntil and builds the stack of enclosing trees
 * with collectEnclosingTrees. From these it derives a query string for buildCompletions, which
 * merges local declarations, keyword indices chosen by contextCodes, and class names from
 * suggestNewClasses, or members through completeQualified and expandClasses, before filterByPrefix
 * narrows them. The helpers share static state (currentUnit, enclosingClass, cursorPos,
 * tokenAtCursor, tokenScanner, pendingArrayDims, newContext) that computeCompletions resets first,
 * so the predicates give meaningful answers only during one computeCompletions call. Results carry
 * a four-slot ranges array that marks where each group of items ends.
 */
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
import com.sun.tools.javac.parser.Scanner;
import com.sun.tools.javac.parser.ScannerFactory;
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

import com.sun.tools.javac.util.ListBuffer;

import app.ui.JavacSession;

/**
 * Every member is static. computeCompletions overwrites the fields below on each call, and the
 * predicates that take no position read them.
 */
public class AutoCompleteCodeAnalyzer {
	
	/**
	 * The compilation unit stored under the file's first range. All end-position checks use its
	 * endPositions table.
	 */
	public static JCTree.JCCompilationUnit currentUnit;
	/**
	 * The innermost cached class declaration whose range starts at or before the cursor, or null
	 * if there is none. collectLocalMembers uses its flat name to list the class's own and
	 * inherited members.
	 */
	public static JCTree.JCClassDecl enclosingClass;
	/**
	 * Copy of the cursor offset, for the predicates whose parameters carry no position.
	 */
	public static int cursorPos;
	/**
	 * Loaded from a string resource on the first suggestNewClasses call. While it is null,
	 * isInBasePackage compares against null and returns false for every name.
	 */
	public static String basePackage;
	/**
	 * The sorted class list last built by suggestNewClasses. That method returns this same list
	 * object, so a later call replaces what an earlier caller may still hold.
	 */
	public static List<String> candidates;
	/**
	 * Set to true when completing right after a new keyword. It is cleared again when an array
	 * dimension suffix is pending instead.
	 */
	public static boolean newContext;
	/**
	 * first holds the bracket-pair text for the array dimensions after new. second counts the
	 * preferred candidates at the head of the list, and filterByPrefix decrements it as those
	 * candidates are dropped.
	 */
	public static Pair<String, Integer> pendingArrayDims;
	/**
	 * Left positioned on the token where tokenizeUntil stopped. inImplementsClause reads that
	 * current token.
	 */
	public static Scanner tokenScanner;
	public static Scanner stringScanner;
	/**
	 * The token that ends exactly at the cursor, which tokenizeUntil keeps out of the token list.
	 * It stays null in dot mode or when no token ends there.
	 */
	public static Tokens.Token tokenAtCursor;
	/**
	 * Maps each file to its trees, keyed by int[] ranges. Arrays hash by identity, so lookups need
	 * the very array objects held in rangeCache. Clearing this map also clears rangeCache so the
	 * two stay in step.
	 */
	public static final HashMap<String, HashMap<int[], JCTree>> treeCache = new HashMap<String, HashMap<int[], JCTree>>() {
		
		@Override
		public void clear() {
			
			super.clear();
			AutoCompleteCodeAnalyzer.rangeCache.clear();
		}
	};
	
	/**
	 * Per file, the [start, end] ranges of the cached trees. The entry at index 0 is treated as
	 * the compilation unit's range.
	 */
	public static final HashMap<String, int[][]> rangeCache = new HashMap<String, int[][]>();
	public static final Log parseLog;
	public static final ScannerFactory parserFactory;
	public static final Log stringLog;
	public static final ScannerFactory stringParserFactory;
	public static Comparator<String> candidateOrder;
	
	static {
		// Two separate javac contexts give the token scanner and the string-literal scanner their
		// own Log and ScannerFactory, so setting the source on one does not touch the other.
		com.sun.tools.javac.util.Context context = new com.sun.tools.javac.util.Context();
		parseLog = Log.instance(context);
		parserFactory = ScannerFactory.instance(context);
		com.sun.tools.javac.util.Context context2 = new com.sun.tools.javac.util.Context();
		stringLog = Log.instance(context2);
		stringParserFactory = ScannerFactory.instance(context2);
		// Classes directly inside the base package come first, the rest is ordered by simple name.
		candidateOrder = new Comparator<String>() {
			
			public boolean firstIsBase;
			public boolean secondIsBase;
			
			@Override
			public int compare(String first, String second) {
				
				firstIsBase = isInBasePackage(first);
				secondIsBase = isInBasePackage(second);
				// Worked example: when both names are in the base package, or neither is, they are
				// ordered by simple name. When only the first is, the result is -1. When only the
				// second is, it is 1.
				return !firstIsBase && !secondIsBase ? AutoCompletePresenter.simpleNameOf(first).compareTo(AutoCompletePresenter.simpleNameOf(second)) : firstIsBase ? secondIsBase ? AutoCompletePresenter.simpleNameOf(first).compareTo(AutoCompletePresenter.simpleNameOf(second)) : -1 : 1;
			}
		};
	}
	
	/**
	 * Completion result: the typed text, the suggested items and the group boundaries of the items.
	 */
	public static class CompletionResult {
		
		public List<String> items;
		/**
		 * Four slots. In buildCompletions the first three hold the last index of the local,
		 * keyword and class groups, or -1 when a group is absent.
		 * AutoCompletePresenter.findSection reads them to map an item index to its group.
		 */
		public int[] ranges;
		public CharSequence text;
		
		public CompletionResult() {
			
			items = new ArrayList<String>();
			// An empty result has no group slots. The duplicate pass in computeCompletions touches
			// ranges only when items exist.
			ranges = new int[0];
		}
		
		public CompletionResult(List<String> items) {
			
			this.items = items;
			// Treats every item as a single group by putting the item count in the third slot and
			// leaving the other two at -1.
			ranges = new int[] {-1, -1, items.size(), 0};
		}
		
		public CompletionResult(CharSequence text, List<String> items, int[] ranges) {
			this(items);
			this.text = text;
			this.ranges = ranges;
		}
	}

	/**
	 * Walks the whole unit with a TreeScanner and appends, outermost first, each tree the cursor
	 * falls in, so the last element is the innermost context. The unit itself is cloned and put
	 * first. Class and block entries are clones whose member lists keep only declarations that do
	 * not contain the cursor, so collectLocalMembers sees the names declared around the cursor and
	 * not the one being typed.
	 */
	public static List<JCTree> collectEnclosingTrees(JCTree.JCCompilationUnit tree, List<Tokens.Token> tokens, final int cursor) {
		
		final ArrayList<JCTree> result = new ArrayList<JCTree>();
		final com.sun.tools.javac.tree.EndPosTable context = tree.endPositions;
		// When a token ends exactly at the cursor, it is the one to test. Otherwise the last
		// scanned token is used. A semicolon here means the statement is closed, so variable and
		// array-type trees are not added.
		final Tokens.Token lastToken = tokenAtCursor == null ? tokens.get(tokens.size() - 1) : tokenAtCursor;
		tree.accept(new com.sun.tools.javac.tree.TreeScanner() {
				
				public final boolean encloses(JCTree tree) {
					
					// The start is strict and the end inclusive, so a cursor sitting right after a
					// tree's last character still counts as inside it.
					return cursor > tree.pos && cursor <= tree.getEndPosition(context);
				}
				
				public final boolean isAtOrPastEnd(JCTree tree, int position) {
					
					return position >= tree.getEndPosition(context);
				}
				
				// Decides whether a member is kept in the copied class or block body.
				public final boolean isMemberInRange(JCTree tree, int position, boolean afterEnd) {
					
					if (tree instanceof JCTree.JCVariableDecl) {
						JCTree varType = ((JCTree.JCVariableDecl) tree).vartype;
						if (varType != null) {
							// A variable is kept in after-end mode only when the cursor is at or
							// past its end. In the other mode it is kept when the cursor is before
							// its type or past its end. Methods follow the same rule using their
							// return type. Anything else, including constructors (which have no
							// restype), nested classes and non-declaration statements, returns
							// false and is dropped.
							return afterEnd ? isAtOrPastEnd(tree, position) : position < varType.pos || position >= tree.getEndPosition(context);
						}
						return false;
					}
					
					if (tree instanceof JCTree.JCMethodDecl) {
						JCTree returnType = ((JCTree.JCMethodDecl) tree).restype;
						if (returnType != null) {
							if (!afterEnd && (position < returnType.pos || position >= tree.getEndPosition(context)) || afterEnd && isAtOrPastEnd(tree, position)) {
								return true;
							}
						}
					}
					
					return false;
				}
				
				@Override
				public void visitNewClass(JCTree.JCNewClass tree) {
					
					if (encloses(tree)) {
						result.add(tree);
					}
					super.visitNewClass(tree);
				}
				
				@Override
				public void visitTypeArray(JCTree.JCArrayTypeTree tree) {
					
					if (tree.type != null) {
						// Allows the cursor one character past the array type's end. The scanner
						// does not descend into the type.
						if (cursor > tree.getStartPosition() && cursor - 1 <= tree.getEndPosition(context) && lastToken.kind != Tokens.TokenKind.SEMI) {
							result.add(tree);
						}
					}
				}
				
				@Override
				public void visitMethodDef(JCTree.JCMethodDecl tree) {
					
					// Descends only into the method that contains the cursor, so other method
					// bodies add nothing to the stack.
					if (cursor > tree.pos && cursor < tree.getEndPosition(context)) {
						result.add(tree);
						super.visitMethodDef(tree);
					}
				}
				
				@Override
				public void visitBlock(JCTree.JCBlock tree) {
					
					if (cursor > tree.pos && cursor < tree.getEndPosition(context)) {
						// Only the clone's stats are replaced below, so the cached tree keeps its
						// full statement list.
						JCTree.JCBlock t = (JCTree.JCBlock) tree.clone();
						result.add(t);
						ListBuffer kept = new ListBuffer<>();
						for (JCTree.JCStatement u : tree.stats) {
							// Keeps only local variable declarations that end at or before the
							// cursor, since later ones are not yet in scope.
							if (cursor > tree.pos && isMemberInRange(u, cursor, true)) {
								kept.add(u);
							}
						}
						t.stats = kept.toList();
						// Scans the original block so that nested trees, including those whose
						// statements were dropped from the clone, can still enter the stack.
						super.visitBlock(tree);
					}
				}
				
				@Override
				public void visitTry(JCTree.JCTry tree) {
					
					// Unlike the other visitors, this one only checks that the cursor is at or
					// past the end of the try, and it still descends into the try.
					if (isAtOrPastEnd(tree, cursor)) {
						result.add(tree);
					}
					super.visitTry(tree);
				}
				
				@Override
				public void visitVarDef(JCTree.JCVariableDecl tree) {
					
					if (tree.vartype != null) {
						// The range starts at the declared type, and the initializer is not
						// scanned. A cursor inside an initializer therefore leaves the declaration
						// itself as the innermost tree.
						if (cursor > tree.vartype.pos && cursor <= tree.getEndPosition(context) && lastToken.kind != Tokens.TokenKind.SEMI) {
							result.add(tree);
						}
					}
				}
				
				@Override
				public void visitTopLevel(JCTree.JCCompilationUnit tree) {
					
					// The unit is always added first, which is why tryCodes can cast stack.get(0)
					// to a compilation unit.
					result.add((JCTree) tree.clone());
					super.visitTopLevel(tree);
				}
				
				@Override
				public void visitClassDef(JCTree.JCClassDecl tree) {
					
					// A class keyword as the last token admits the declaration even when the
					// cursor lies past the end javac recorded for it.
					if (cursor > tree.pos && (cursor < tree.getEndPosition(context) || lastToken.kind == Tokens.TokenKind.CLASS)) {
						JCTree.JCClassDecl t = (JCTree.JCClassDecl) tree.clone();
						result.add(t);
						ListBuffer kept = new ListBuffer<>();
						for (JCTree u : tree.defs) {
							if (isMemberInRange(u, cursor, false)) {
								kept.add(u);
							}
						}
						t.defs = kept.toList();
						super.visitClassDef(tree);
					}
				}
				
				@Override
				public void visitApply(JCTree.JCMethodInvocation tree) {
					
					if (tree != null) {
						if (cursor > tree.pos && cursor <= tree.getEndPosition(context)) {
							result.add(tree);
							// Only the arguments are scanned, not the method select, so a call's
							// receiver expression never enters the stack.
							scan(tree.args);
						}
					}
				}
				
				@Override
				public void visitErroneous(JCTree.JCErroneous block) {
					
					// Error trees are visited first. Then a lone identifier or primitive type
					// inside the error is added on its own, with one extra character of tolerance
					// at the end.
					for (JCTree s : block.errs) {
						s.accept(this);
					}
					if (block.errs.size() == 1) {
						if (block.errs.get(0) instanceof JCTree.JCIdent || block.errs.get(0) instanceof JCTree.JCPrimitiveTypeTree) {
							if (cursor > block.pos && cursor <= block.getEndPosition(context) + 1) {
								result.add((JCTree) block.errs.get(0));
							}
						}
					}
				}
			});
		return result;
	}
	
	/**
	 * Collects tokens from the start of the text until reaching the cursor. Example without dot
	 * mode on "int ab" with pos 6: "int" ends at 3 and is added; "ab" ends at 6, which stops the
	 * loop, and is stored in tokenAtCursor rather than the list. In dot mode the loop stops only
	 * on a token ending after pos, so tokenAtCursor is not set here. The list is never empty:
	 * DUMMY stands in when nothing was scanned.
	 */
	public static List<Tokens.Token> tokenizeUntil(CharSequence parsableContent, CharSequence methodName, int pos) {
		
		List<Tokens.Token> tokens = new ArrayList<Tokens.Token>();
		// The Log needs a source before scanning so that lexical errors are attributed to the
		// pending file.
		parseLog.useSource(JavacSession.findSourceFile(JavacTask.pendingFileName));
		tokenScanner = parserFactory.newScanner(parsableContent, false);
		tokenScanner.nextToken();
		if (methodName == null) {
			methodName = "";
		}
		boolean isMethod = methodName.equals(LocalizedStrings.point);
		Tokens.Token token;
		while (true) {
			token = tokenScanner.token();
			// Token ends are estimated as start plus tokenText length, not the scanner's endPos.
			if (token == Tokens.DUMMY || token.kind == Tokens.TokenKind.EOF || (isMethod ? (pos < token.pos + tokenText(token).length()) : (pos <= token.pos + tokenText(token).length()))) {
				break;
			}
			tokens.add(token);
			tokenScanner.nextToken();
		}
		if (token != Tokens.DUMMY) {
			if (token.kind != Tokens.TokenKind.EOF) {
				if (pos >= token.pos + tokenText(token).length()) {
					tokenAtCursor = token;
				}
			}
		}
		// Callers index the last token without checking size, so a placeholder keeps that access
		// valid.
		if (tokens.isEmpty()) {
			tokens.add(Tokens.DUMMY);
		}
		return tokens;
	}
	
	public static boolean followsExtends(List<Tokens.Token> tokenList) {
		
		return tokenList.get(tokenList.size() - 1).kind == Tokens.TokenKind.EXTENDS;
	}
	
	public static boolean isCompilationUnit(JCTree tree) {
		
		return tree instanceof JCTree.JCCompilationUnit;
	}
	
	public static boolean isVariableDecl(JCTree tree) {
		
		return tree instanceof JCTree.JCVariableDecl;
	}
	
	/**
	 * True where a variable name is expected after a type: an identifier that ended before the
	 * cursor, a primitive type, a finished array type, or a declaration whose type ends exactly
	 * where the last scanned token ends while the cursor has not reached the initializer.
	 */
	public static boolean isVariableNameContext(JCTree tree, List<Tokens.Token> tokens) {
		
		if (tree instanceof JCTree.JCIdent && cursorPos > tree.getEndPosition(currentUnit.endPositions)) {
			return true;
		}
		if (tree instanceof JCTree.JCPrimitiveTypeTree) {
			return true;
		}
		if (isPastArrayType(tree)) {
			return true;
		}
		if (isVariableDecl(tree)) {
			JCTree.JCVariableDecl t = (JCTree.JCVariableDecl) tree;
			JCTree varType = t.vartype;
			if (varType != null && cursorPos > varType.getEndPosition(currentUnit.endPositions) && t.vartype.getEndPosition(currentUnit.endPositions) == tokens.get(tokens.size() - 1).endPos) {
				JCTree init = t.init;
				if (init == null || cursorPos < init.pos) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isEnumDecl(JCTree tree) {
		
		// Relies on the declaration having been attributed, because it reads tree.type.
		return isClassDecl(tree) && tree.type.tsym.isEnum();
	}
	
	public static boolean isInterfaceDecl(JCTree tree) {
		
		return isClassDecl(tree) && tree.type.tsym.isInterface();
	}
	
	public static boolean isNewExpression(JCTree tree, List<Tokens.Token> tokens) {
		
		return tree instanceof JCTree.JCNewClass || tokens.get(tokens.size() - 1).kind == Tokens.TokenKind.NEW;
	}
	
	public static Pair<Boolean, ClassInfo> lookupClass(String fullName) {
		
		// first is true when map 0 lacks the name. second then comes from map 1 and may be null.
		// addClassMembers skips its access checks when first is true.
		Map[] maps = ProjectBuilder.getEntryMaps();
		ClassInfo classInfo = (ClassInfo) maps[0].get(fullName);
		boolean isNonRuntime = classInfo == null;
		return new Pair<Boolean, ClassInfo>(isNonRuntime, isNonRuntime ? ProjectBuilder.getEntryMaps()[1].get(fullName) : classInfo);
	}
	
	public static boolean isInMethodHeader(JCTree tree) {
		
		// The header runs from the declaration's start to the start of its body, or to its end
		// when there is no body.
		return tree instanceof JCTree.JCMethodDecl && cursorPos > tree.getStartPosition() && cursorPos <= (((JCTree.JCMethodDecl) tree).body == null ? tree.getEndPosition(currentUnit.endPositions) : ((JCTree.JCMethodDecl) tree).body.getStartPosition());
	}
	
	public static boolean inBlock(JCTree tree, List<JCTree> stack) {
		
		// The innermost tree is a block, or the tree just below it in the stack is.
		return tree instanceof JCTree.JCBlock || stack.size() > 1 && stack.get(stack.size() - 2) instanceof JCTree.JCBlock;
	}
	
	public static boolean isClassDecl(JCTree tree) {
		
		return tree instanceof JCTree.JCClassDecl;
	}
	
	public static boolean isTry(JCTree tree) {
		
		return tree instanceof JCTree.JCTry;
	}
	
	public static boolean isSimpleName(String name) {
		
		return name.indexOf('.') == -1;
	}
	
	public static boolean isPastArrayType(JCTree tree) {
		
		return tree instanceof JCTree.JCArrayTypeTree && cursorPos > tree.getEndPosition(currentUnit.endPositions);
	}
	
	public static boolean isDirectMemberOf(String outerClassName, String className) {
		
		// Example: outer "a.b" with class "a.b.C" gives true. "a.b.c.D" gives false because the
		// text before its last dot is "a.b.c".
		return outerClassName.length() < className.length() && className.indexOf('.') != -1 && className.substring(0, className.lastIndexOf('.')).equals(outerClassName);
	}
	
	public static boolean isPlainClassDecl(JCTree tree) {
		
		return isClassDecl(tree) && !tree.type.tsym.isInterface() && !tree.type.tsym.isEnum();
	}
	
	public static boolean inImplementsClause(JCTree tree, List<Tokens.Token> tokenList) {
		
		// True right after the implements keyword. It is also true after a comma once the cursor
		// is past the end of the last implemented type, or the one before it when a token sits at
		// the cursor, provided the scanner is not on DUMMY.
		if (tokenList.get(tokenList.size() - 1).kind == Tokens.TokenKind.IMPLEMENTS) {
			return true;
		}
		if (tree instanceof JCTree.JCClassDecl) {
			JCTree.JCClassDecl t = (JCTree.JCClassDecl) tree;
			com.sun.tools.javac.util.List<JCTree.JCExpression> interfaces = t.implementing;
			if (interfaces != null && interfaces.size() > 0) {
				Tokens.TokenKind kind = tokenAtCursor == null ? tokenList.get(tokenList.size() - 1).kind : tokenAtCursor.kind;
				if (kind == Tokens.TokenKind.COMMA) {
					if (cursorPos >= t.implementing.get(Math.max(0, t.implementing.size() - (tokenAtCursor == null ? 1 : 2))).getEndPosition(currentUnit.endPositions)) {
						return !(tokenScanner.token() == Tokens.DUMMY || tokenScanner.token() == tokenAtCursor && tokenScanner.token().kind == Tokens.TokenKind.LBRACE);
					}
				}
			}
		}
		return false;
	}
	
	public static boolean isTypeKeyword(Tokens.Token token) {
		
		return token.kind == Tokens.TokenKind.CLASS || token.kind == Tokens.TokenKind.INTERFACE || token.kind == Tokens.TokenKind.ENUM;
	}
	
	// True while the name of a class, interface or enum is being typed.
	public static boolean isTypeNameDeclaration(JCTree tree, List<Tokens.Token> tokens) {
		
		// Without a token at the cursor, true when the last two scanned tokens are a type keyword
		// and then an identifier. With one, true only when at least three tokens were scanned,
		// both the cursor token and the last scanned token are identifiers, and the token before
		// that is class, interface or enum.
		if (isClassDecl(tree) && (tokenAtCursor == null ? tokens.size() >= 2 : tokens.size() >= 1)) {
			final Tokens.Token lastToken = tokenAtCursor == null ? tokens.get(tokens.size() - 1) : tokenAtCursor;
			final Tokens.Token currToken = tokens.get(tokenAtCursor == null ? tokens.size() - 2 : tokens.size() - 1);
			if (tokenAtCursor != null || lastToken.kind != Tokens.TokenKind.IDENTIFIER || !isTypeKeyword(currToken)) {
				if (tokenAtCursor == null || tokens.size() < 3) {
					return false;
				}
				if (tokenAtCursor.kind != Tokens.TokenKind.IDENTIFIER || tokens.get(tokens.size() - 1).kind != Tokens.TokenKind.IDENTIFIER || !isTypeKeyword(tokens.get(tokens.size() - 2))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public static boolean isPrimitiveTypeName(String className) {
		
		// Strips any array suffix first, so "int[][]" is tested as "int". The primitive classes'
		// getName values are the keyword spellings.
		int index = className.indexOf('[');
		if (index != -1) {
			className = className.substring(0, index);
		}
		return className.equals(byte.class.getName()) || className.equals(short.class.getName()) || className.equals(int.class.getName()) || className.equals(float.class.getName()) || className.equals(long.class.getName()) || className.equals(char.class.getName()) || className.equals(double.class.getName()) || className.equals(boolean.class.getName());
	}
	
	public static boolean allowsLocalMembers(JCTree tree, List<Tokens.Token> tokens) {
		
		// Local members are left out in a method header, right after a type keyword, while a type
		// name is being declared, in an extends or implements clause, and in a new expression.
		return !isInMethodHeader(tree) && !followsTypeKeyword(tree, tokens) && !isTypeNameDeclaration(tree, tokens) && !inSupertypeClause(tree, tokens) && !isNewExpression(tree, tokens);
	}
	
	public static boolean allowsKeywordCandidates(JCTree tree, List<Tokens.Token> tokens) {
		
		return !followsTypeKeyword(tree, tokens) && !inSupertypeClause(tree, tokens);
	}
	
	public static boolean isInBasePackage(String name) {
		
		// Compares the first 11 characters of the name with basePackage and requires no further
		// dot after them, so only direct members of that package match.
		return name.length() >= 11 && name.substring(0, 11).equals(basePackage) && name.substring(11).indexOf('.') == -1;
	}
	
	public static boolean inSupertypeClause(JCTree tree, List<Tokens.Token> tokens) {
		
		return followsExtends(tokens) || inImplementsClause(tree, tokens);
	}
	
	public static boolean followsTypeKeyword(JCTree tree, List<Tokens.Token> tokens) {
		
		// True only for a class declaration whose last scanned token is class, interface or enum.
		if (isClassDecl(tree)) {
			return isTypeKeyword(tokens.get(tokens.size() - 1));
		}
		return false;
	}
	
	public static boolean allowsClassCandidates(JCTree tree, List<Tokens.Token> tokens) {
		
		return !followsTypeKeyword(tree, tokens) && !isTypeNameDeclaration(tree, tokens);
	}
	
	public static boolean precedesStatement(JCTree tree, int position) {
		
		// A method invocation whose position lies after the cursor.
		return tree instanceof JCTree.JCMethodInvocation && position < tree.pos;
	}
	
	/**
	 * Supplies the text whose length tokenizeUntil uses as a token's width. Identifiers give their
	 * name, literals their value, keywords and operators their kind's name, and error tokens the
	 * empty string, so an error token counts as zero width.
	 */
	public static String tokenText(Tokens.Token token) {
		
		if (token.kind == Tokens.TokenKind.IDENTIFIER) {
			return token.name().toString();
		} else if (token.kind == Tokens.TokenKind.STRINGLITERAL || token.kind == Tokens.TokenKind.INTLITERAL || token.kind == Tokens.TokenKind.LONGLITERAL || token.kind == Tokens.TokenKind.FLOATLITERAL || token.kind == Tokens.TokenKind.DOUBLELITERAL || token.kind == Tokens.TokenKind.CHARLITERAL) {
			return token.stringVal();
		} else if (token.kind == Tokens.TokenKind.ERROR) {
			return "";
		} else {
			return token.kind.name;
		}
	}
	
	// Records the ranges of all string literals so that no completion is offered inside them.
	public static void indexStringLiterals(String fileName, CharSequence content) {
		
		// Locks the same map that computeCompletions locks, so a lookup never reads a half-updated
		// list. Literals already recorded with the same start and end are not added again.
		synchronized (AutoCompleteTreeVisitor.positionsByName) {
			stringLog.useSource(JavacSession.findSourceFile(JavacTask.pendingFileName));
			stringScanner = stringParserFactory.newScanner(content, false);
			stringScanner.nextToken();
			while (true) {
				Tokens.Token token = stringScanner.token();
				// A DUMMY token ends the scan at once.
				if (token == Tokens.DUMMY) {
					return;
				}
				if (token.kind == Tokens.TokenKind.EOF) {
					break;
				}
				if (token.kind == Tokens.TokenKind.STRINGLITERAL) {
					Map positions = AutoCompleteTreeVisitor.positionsByName;
					boolean contains = false;
					if (positions.containsKey(fileName)) {
						for (int[] ints : (int[][]) positions.get(fileName)) {
							if (ints[0] == token.pos && ints[1] == token.endPos) {
								contains = true;
								break;
							}
						}
					}
					if (!contains) {
						AutoCompleteTreeVisitor.addPosition(fileName, new int[] {token.pos, token.endPos});
					}
				}
				stringScanner.nextToken();
			}
		}
	}
	
	public static CompletionResult complete(String fileName, CharSequence methodName, int cursorPosition) {
		
		// -1 means there is no node position, which skips the node branch of computeCompletions.
		return complete(fileName, methodName, cursorPosition, -1);
	}
	
	public static CompletionResult complete(String fileName, CharSequence methodName, int cursorPosition, int nodePosition) {
		
		CompletionResult result = new CompletionResult();
		try {
			// Waits until a running build releases the lock.
			synchronized (ProjectBuilder.LOCK) {
			}
			// Any throwable raised during computation leaves the empty result created above.
			result = computeCompletions(fileName, methodName, cursorPosition, nodePosition);
		} catch (Throwable throwable) {
		}
		return result;
	}
	
	public static CompletionResult computeCompletions(String fileName, CharSequence methodName, int cursorPosition, int nodePosition) {
		
		CharSequence originalName = methodName;
		Map positions = AutoCompleteTreeVisitor.positionsByName;
		synchronized (positions) {
			// A cursor strictly inside a recorded string literal gets no suggestions.
			if (positions.containsKey(fileName)) {
				for (int[] ints : (int[][]) positions.get(fileName)) {
					if (cursorPosition > ints[0] && cursorPosition < ints[1]) {
						return new CompletionResult();
					}
				}
			}
		}
		// Clears the state left by the previous call before any helper reads it.
		newContext = false;
		pendingArrayDims = null;
		tokenAtCursor = null;
		AutoCompletePresenter.activeLines = new int[0];
		cursorPos = cursorPosition;
		
		int[] currRange = new int[2];
		int[] softRange = new int[2];
		int[] classRange = new int[2];
		int[] closestRange = new int[2];
		// Without cached ranges for the file there is nothing to analyze.
		int[][] ranges = rangeCache.get(fileName);
		
		if (ranges == null) {
			return new CompletionResult();
		}
		
		// Picks the range with the greatest start at or before the cursor, skipping empty ranges.
		// Example with [0,100], [10,50], [20,30] and cursor 25: each range in turn replaces the
		// previous one, ending at [20,30]. With cursor 60 the same happens, because 60 is past 50.
		// The chosen range can therefore end before the cursor, which isCursorLocal records later.
		for (int[] range : ranges) {
			if (cursorPosition >= range[0])
				if (range[0] >= currRange[0]) {
					if (cursorPosition > currRange[1] || range[1] <= currRange[1]) {
						if (range[0] != range[1]) {
							currRange = range;
						}
					}
				}
			// The same selection applied to nodePosition gives softRange, but only when a node
			// position was passed.
			if (nodePosition != -1)
				if (nodePosition >= range[0]) {
					if (softRange[0] <= range[0] || softRange[1] > nodePosition) {
						if (range[0] != range[1]) {
							softRange = range;
						}
					}
				}
			// closestRange must actually contain the cursor, with the end exclusive.
			if (cursorPosition >= range[0] && cursorPosition < range[1]) {
				if (range[0] >= closestRange[0] || range[1] < closestRange[1]) {
					closestRange = range;
				}
			}
		}
		// A second pass repeats the currRange rule but only accepts ranges whose cached tree is a
		// class declaration.
		for (int[] range : ranges) {
			if (cursorPosition >= range[0]) {
				if (range[0] >= classRange[0]) {
					if (cursorPosition > classRange[1] || range[1] <= classRange[1]) {
						if (range[0] != range[1]) {
							if (treeCache.get(fileName).get(range) instanceof JCTree.JCClassDecl) {
								classRange = range;
							}
						}
					}
				}
			}
		}
		// If no class range was found, classRange is still the fresh array, which no cache key
		// matches by identity, so enclosingClass becomes null.
		enclosingClass = (JCTree.JCClassDecl) treeCache.get(fileName).get(classRange);
		JCTree currTree = treeCache.get(fileName).get(currRange);
		JCTree softTree = nodePosition == -1 ? null : treeCache.get(fileName).get(softRange);
		JCTree closeTree = treeCache.get(fileName).get(closestRange);
		DebugLog.logInfo("VVVVV", currTree + "\t" + softTree + "\t" + cursorPosition);
		if (currTree == null) {
			if (!treeCache.containsKey(fileName) || treeCache.get(fileName).isEmpty()) {
				return new CompletionResult();
			}
			currTree = treeCache.get(fileName).get(0);
		} else if (currTree instanceof JCTree.JCErroneous) {
			// An error node wrapping an identifier is replaced by that identifier so the
			// identifier checks below apply.
			if (((JCTree.JCErroneous) currTree).errs.get(0) instanceof JCTree.JCIdent) {
				currTree = ((JCTree.JCErroneous) currTree).errs.get(0);
			}
		}
		currentUnit = (JCTree.JCCompilationUnit) treeCache.get(fileName).get(ranges[0]);
		String parsableContent;
		try {
			// Uses the overlay's latest text snapshot when it belongs to this file, otherwise the
			// unit's source content.
			parsableContent = fileName.equals(DiagnosticOverlay.lastSnapshot[0]) ? DiagnosticOverlay.lastSnapshot[1] : currentUnit.sourcefile.getCharContent(true).toString();
		} catch (Exception e) {
			Logger.getInstance().logException(e);
			return new CompletionResult();
		}
		// The character just before the cursor is a single quote, as inside a char literal, so no
		// suggestions are made.
		if (cursorPosition > 0 && parsableContent.length() > 1) {
			if (parsableContent.charAt(cursorPosition - 1) == '\'') {
				return new CompletionResult();
			}
		}
		List<Tokens.Token> tokens = tokenizeUntil(parsableContent, methodName, cursorPosition);
		List<JCTree> stack = collectEnclosingTrees(currentUnit, tokens, cursorPosition);
		CompletionResult completionResult;
		// False when the chosen range ended before the cursor, as in the cursor-60 example above.
		boolean isCursorLocal = cursorPosition <= currRange[1];
		if (nodePosition != -1) {
			// At the node position itself, and past the current range, the typed text is completed
			// as it stands.
			if (methodName != null && cursorPosition == nodePosition && !isCursorLocal) {
				return buildCompletions(methodName, fileName, stack, tokenizeUntil(parsableContent, methodName, cursorPosition), cursorPosition);
			}
			int diff = -1;
			if (currTree != null && softTree != null && currTree.equals(softTree)) {
				diff = cursorPosition - softTree.pos;
				if (diff != 0 && (softTree instanceof JCTree.JCIdent)) {
					String nodeStr = softTree.toString();
					int nameLength = methodName == null ? 0 : methodName.length();
					if (diff <= nodeStr.length() + nameLength) {
						if (methodName != null) {
							// Rebuilds the identifier with the typed text inserted at the node
							// position. Example: identifier "abc" at 10, nodePosition 12,
							// methodName "X", cursor 13 gives diff 3 and "ab" + "X" + "", which is
							// "abX".
							nodeStr = nodeStr.substring(0, nodePosition - softTree.pos) + String.valueOf(methodName) + nodeStr.substring(nodePosition - softTree.pos, cursorPosition - softTree.pos - nameLength);
							completionResult = buildCompletions(nodeStr, fileName, stack, tokenizeUntil(parsableContent, methodName, cursorPosition), cursorPosition);
						} else {
							completionResult = buildCompletions(nodeStr.substring(0, cursorPosition - softTree.pos), fileName, stack, tokenizeUntil(parsableContent, methodName, cursorPosition), cursorPosition);
						}
						return completionResult;
					}
				}
			}
			// A cursor at the very start of the tree gives an empty query, which buildCompletions
			// answers with the full name list.
			if (diff == 0) {
				return buildCompletions("", fileName, stack, tokenizeUntil(parsableContent, methodName, cursorPosition), cursorPosition);
			} else {
				return new CompletionResult();
			}
		}
		if (methodName == null && (currTree instanceof JCTree.JCIdent)) {
			// Nothing typed inside an identifier: the query is the part before the cursor.
			// Example: "count" at 40 with cursor 43 gives "cou".
			return buildCompletions(currTree.toString().substring(0, cursorPosition - currTree.pos), fileName, stack, tokenizeUntil(parsableContent, methodName, cursorPosition), cursorPosition);
		}
		boolean isContained = currTree instanceof JCTree.JCIdent;
		if (currTree instanceof JCTree.JCErroneous) {
			if (((JCTree.JCErroneous) currTree).errs.get(0) instanceof JCTree.JCFieldAccess) {
				currTree = ((JCTree.JCErroneous) currTree).errs.get(0);
			}
		}
		if (closeTree instanceof JCTree.JCErroneous) {
			if (((JCTree.JCErroneous) closeTree).errs.get(0) instanceof JCTree.JCFieldAccess) {
				closeTree = ((JCTree.JCErroneous) closeTree).errs.get(0);
			}
		}
		// A single-character identifier is used whole, because taking a substring relative to its
		// position could go out of range.
		CharSequence query = new StringBuilder()
				.append(isCursorLocal && isContained ? (currTree.toString().length() > 1 ? currTree.toString().substring(0, cursorPosition - currTree.pos) : currTree.toString()) : "")
				.append("").append((Object) methodName).toString();
		int nodeDiff = 0;
		if (methodName != null) {
			// A lone dot is passed on unchanged as the query.
			if (methodName.length() == 1 && methodName.toString().charAt(0) == '.') {
				query = originalName;
			} else {
				boolean shifted = false;
				// A plain word typed just after a field access becomes LocalizedStrings.point, the
				// accessed name (when valid and local) and the typed text. nodeDiff is the length
				// of that added prefix, and the cursor passed on later is moved back by it.
				if (methodName.toString().indexOf('.') == -1 && (isCursorLocal || cursorPosition - methodName.length() <= currRange[1] && parsableContent.charAt(Math.max(0, cursorPosition - methodName.length())) == '.')) {
					if (currTree instanceof JCTree.JCFieldAccess || closeTree instanceof JCTree.JCFieldAccess) {
						JCTree.JCFieldAccess field = (JCTree.JCFieldAccess) (currTree instanceof JCTree.JCFieldAccess ? currTree : closeTree);
						query = new StringBuilder().append(LocalizedStrings.point)
								.append(!field.name.toString().equals("<error>") && isCursorLocal ? field.name.toString() : "")
								.append((Object) methodName).toString();
						nodeDiff = query.length() - methodName.length();
						shifted = true;
					}
				}
				if (!shifted && methodName.length() > 0 && methodName.toString().indexOf('.') == -1 && !(closeTree instanceof JCTree.JCMethodInvocation)) {
					if (methodName.length() <= 1 && methodName.charAt(0) == '.') {
						query = LocalizedStrings.point;
					} else if (closeTree instanceof JCTree.JCFieldAccess) {
						query = LocalizedStrings.point + methodName;
					} else if (closeTree instanceof JCTree.JCErroneous && ((JCTree.JCErroneous) closeTree).errs.get(0) instanceof JCTree.JCFieldAccess) {
						query = LocalizedStrings.point + methodName;
					}
				}
			}
		}
		// When the query is still just the typed text and an identifier ends at the cursor, that
		// identifier is prepended. Example: token "get" with typed "Va" gives "getVa".
		if (methodName != null && methodName.equals(query)) {
			if (tokenAtCursor != null && tokenAtCursor.kind == Tokens.TokenKind.IDENTIFIER) {
				query = tokenAtCursor.name() + methodName.toString();
			}
		}
		// A dotted query after a field access is passed on in its original form.
		completionResult = buildCompletions(!(closeTree instanceof JCTree.JCFieldAccess) || methodName.toString().indexOf('.') == -1 ? query : originalName, fileName, stack, tokens, cursorPosition - nodeDiff);
		// Stores the result's text per file, with '!' appended when the current tree is a field
		// access, or null when there is no text.
		AutoCompletePresenter.prefixes.put(fileName, completionResult != null && completionResult.text != null ? new StringBuilder().append(completionResult.text.toString()).append(currTree instanceof JCTree.JCFieldAccess ? (Object) Character.valueOf('!') : "").toString() : null);
		// Removes duplicate items and shrinks the group boundaries accordingly.
		if (!completionResult.items.isEmpty()) {
			for (int i = 0, len = completionResult.items.size(); i < len - 1; i++) {
				for (int j = i + 1; j < completionResult.items.size(); j++) {
					// After removing a duplicate, every group end from the removed item's group
					// onward drops by one, and j is stepped back so the item that moved into its
					// place is compared too.
					if (completionResult.items.get(i).equals(completionResult.items.get(j))) {
						completionResult.items.remove(j);
						int k = j - 1;
						k = AutoCompletePresenter.findSection(completionResult.ranges, k + 1);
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
	public static Pair<Type, Integer> arrayElementType(Type.ArrayType type) {
		
		// Recurses through nested array types, adding one per level. Example: int[][] gives (int,
		// 2). An error element type yields null, which propagates up.
		return type.accept(new Types.DefaultTypeVisitor<Pair<Type, Integer>, Void>() {
				
				@Override
				public Pair<Type, Integer> visitType(Type t, Void p) {
					
					Pair<Type, Integer> r = null;
					if (t instanceof Type.ArrayType) {
						Pair<Type, Integer> a = ((Type.ArrayType) t).elemtype.accept(this, p);
						if (a != null) {
							r = new Pair<Type, Integer>(a.first, a.second + 1);
						}
					} else if (!(t instanceof Type.ErrorType)) {
						r = new Pair<Type, Integer>(t, 0);
					}
					return r;
				}
			}, null);
	}
	
	/**
	 * Raw-typed wrapper around arrayElementType for callers that use an untyped Pair.
	 */
	public static Pair elementTypeOf(Type.ArrayType type) {
		
		return arrayElementType(type);
	}
	
	// Returns the keyword indices (or, after -128, a suggested name) that fit the innermost tree.
	public static byte[] contextCodes(List<JCTree> stack, List<Tokens.Token> tokens, int firstChar) {
		
		// typeCodes joins the operator, number, comment and keyword code arrays in that order. The
		// codes are indices that suggestTypeNames matches against positions in the keyword list.
		byte[][] groups = new byte[4][];
		groups[0] = CodeTokens.OPERATOR_CODES;
		groups[1] = CodeTokens.NUMBER_CODES;
		groups[2] = CodeTokens.COMMENT_CODES;
		byte[] keywords = groups[3] = CodeTokens.KEYWORD_CODES;
		byte[] typeCodes = concatBytes(groups);
		JCTree node = stack.get(stack.size() - 1);
		// The checks run in this order and the first match wins, so a class declaration is never
		// treated as a block context, for example.
		if (isCompilationUnit(node)) {
			return new byte[] {};
		}
		if (isPlainClassDecl(node)) {
			return classBodyCodes(node, tokens, typeCodes);
		} else if (isInterfaceDecl(node)) {
			return interfaceBodyCodes(node, tokens, typeCodes);
		} else if (isEnumDecl(node)) {
			// The enum check needs the attributed type, which isEnumDecl reads.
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
			// Concatenating with an empty array gives a fresh copy of the keyword codes.
			return concatBytes(new byte[] {}, keywords);
		} else if (isTry(node)) {
			return tryCodes(stack, tokens, firstChar);
		}
		return new byte[0];
	}
	
	public static byte[] enumBodyCodes(JCTree node, List<Tokens.Token> tokens, byte[] typeCodes) {
		
		// Walks back from the last token to the first one that ends before the declaration's
		// position. tokenIndex ends at that token's index, or 1 when no such token exists, and
		// only the tokens before it are scanned next.
		int tokenIndex = tokens.size() - 1, ref = -1;
		while (tokenIndex > 0) {
			boolean isBefore = node.pos > tokens.get(tokenIndex).endPos;
			tokenIndex--;
			if (isBefore) {
				break;
			}
		}
		tokenIndex++;
		int index = 0;
		for (Tokens.Token t : tokens.subList(0, tokenIndex)) {
			if (t.kind == Tokens.TokenKind.LBRACE) {
				// Members may follow once a semicolon closes the constant list after this brace.
				for (Tokens.Token u : tokens.subList(index + 1, tokens.size())) {
					if (u.kind == Tokens.TokenKind.SEMI) {
						ref = t.pos;
					}
					if (u.kind == Tokens.TokenKind.LBRACE) {
						break;
					}
				}
			}
			index++;
		}
		// No codes until such a semicolon is found, then the full type code set.
		return ref == -1 ? new byte[0] : typeCodes;
	}
	
	public static byte[] newExpressionCodes(List<JCTree> stack, List<Tokens.Token> tokens) {
		
		// Keyword codes followed by one extra code, which is 0 when the last token is new and 29
		// otherwise.
		return concatBytes(new byte[] {}, CodeTokens.KEYWORD_CODES, new byte[] {tokens.get(tokens.size() - 1).kind != Tokens.TokenKind.NEW ? (byte) 29 : (byte) 0});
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
	
	/**
	 * Chooses codes by the token at or before the cursor. On the type or the name it defers to the
	 * enclosing context. After new with an array type it gives a negative dimension count followed
	 * by element codes. After an equals sign it gives a fixed pair.
	 */
	public static byte[] variableDeclCodes(List<JCTree> stack, List<Tokens.Token> tokens, int firstChar) {
		
		JCTree.JCVariableDecl field = (JCTree.JCVariableDecl) stack.get(stack.size() - 1);
		Tokens.Token lastToken = tokenAtCursor;
		if (lastToken == null) {
			lastToken = tokens.get(tokens.size() - 1);
		}
		JCTree varType = field.vartype;
		if (varType == null) {
			return new byte[0];
		}
		Type type = varType.type;
		int tokenPos = lastToken.pos;
		if (tokenPos != varType.pos) {
			Symbol.VarSymbol symbol = field.sym;
			if (symbol == null || tokenPos != symbol.pos) {
				if (lastToken.kind != Tokens.TokenKind.EQ && (tokenAtCursor == null || tokens.get(tokens.size() - 1).kind != Tokens.TokenKind.EQ)) {
					if (lastToken.kind == Tokens.TokenKind.NEW) {
						if (type instanceof Type.ArrayType) {
							// Example: for int[][] the element pair is (int, 2), so the leading
							// code is -2. suggestTypeNames turns that into two bracket pairs
							// appended to each keyword. Counts above 127 are capped so the value
							// fits a byte.
							Pair<Type, Integer> elType = arrayElementType((Type.ArrayType) type);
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
					// Falls back to the codes of the enclosing tree, or to every keyword code when
					// nothing encloses this one.
					return stack.size() > 1 ? contextCodes(stack.subList(0, stack.size() - 1), tokens, firstChar) : CodeTokens.KEYWORD_CODES;
				}
				byte[] codes = {29, 30};
				if (!type.isPrimitive() && !(type instanceof Type.ArrayType)) {
					return codes;
				}
				return !type.isNullOrReference() && !(type instanceof Type.ArrayType) ? concatBytes(codes, new byte[] {}) : codes;
			}
		}
		return stack.size() > 1 ? contextCodes(stack.subList(0, stack.size() - 1), tokens, firstChar) : new byte[0];
	}
	
	// Suggests a variable name derived from the declared type; the result starts with -128.
	public static byte[] variableNameCodes(List<JCTree> stack, List<Tokens.Token> tokens, int firstChar) {
		
		JCTree node = stack.get(stack.size() - 1);
		boolean isIdentifier = node instanceof JCTree.JCIdent;
		JCTree nameSource;
		String identifier;
		if (!isIdentifier && node instanceof JCTree.JCVariableDecl) {
			nameSource = ((JCTree.JCVariableDecl) node).vartype;
			// Array types are unwrapped to their innermost element before the name is taken.
			if (nameSource instanceof JCTree.JCArrayTypeTree) {
				do {
					nameSource = ((JCTree.JCArrayTypeTree) nameSource).elemtype;
				} while (nameSource instanceof JCTree.JCArrayTypeTree);
				isIdentifier = nameSource instanceof JCTree.JCIdent;
				if (isIdentifier) {
					identifier = ((JCTree.JCIdent) nameSource).name.toString().toLowerCase();
				} else {
					identifier = ((JCTree.JCPrimitiveTypeTree) nameSource).getPrimitiveTypeKind().name().toLowerCase();
				}
			} else {
				Type type = nameSource.type;
				if (type instanceof Type.ArrayType) {
					isIdentifier = ((Type.ArrayType) type).elemtype instanceof Type.ClassType;
					identifier = ((Type.ArrayType) type).elemtype.tsym.flatName().toString();
				} else {
					isIdentifier = type instanceof Type.ClassType;
					// The flat name is lowercased and cut after its last '$' or '.', as
					// simpleClassName does.
					identifier = simpleClassName(type.tsym.flatName().toString().toLowerCase());
				}
				nameSource = node;
			}
		} else {
			if (node instanceof JCTree.JCArrayTypeTree) {
				do {
					node = ((JCTree.JCArrayTypeTree) node).elemtype;
				} while (node instanceof JCTree.JCArrayTypeTree);
				isIdentifier = node instanceof JCTree.JCIdent;
			}
			if (isIdentifier) {
				identifier = ((JCTree.JCIdent) node).name.toString().toLowerCase();
			} else {
				identifier = ((JCTree.JCPrimitiveTypeTree) node).getPrimitiveTypeKind().name().toLowerCase();
			}
			nameSource = node;
		}
		if (identifier.charAt(0) != firstChar) {
			return new byte[0];
		}
		// Only class names are spelled out in full. For primitive types just the first letter is
		// used.
		byte[] identifierBytes = isIdentifier ? identifier.getBytes() : new byte[] {(byte) identifier.charAt(0)};
		byte[] bytes = new byte[identifierBytes.length + 1];
		bytes[0] = -128;
		if (nameSource instanceof JCTree.JCPrimitiveTypeTree) {
			bytes[1] = identifierBytes[0];
			return bytes;
		}
		for (int i = 0, skip = 1; i < identifierBytes.length; i++) {
			bytes[i + skip] = identifierBytes[i];
		}
		return bytes;
	}
	
	public static String simpleClassName(String name) {
		
		// Example: "a.b.Outer$Inner" gives "Inner", and "a.b.C" gives "C". A '$' takes precedence
		// over a dot.
		int p = name.lastIndexOf('.');
		int d = name.lastIndexOf('$');
		return (d != -1) ? name.substring(d + 1) : ((p != -1) ? name.substring(p + 1) : name);
	}
	
	public static byte[] tryCodes(List<JCTree> stack, List<Tokens.Token> tokens, int firstChar) {
		
		JCTree.JCTry caller = (JCTree.JCTry) stack.get(stack.size() - 1);
		Tokens.Token lastToken = tokens.get(tokens.size() - 1);
		JCTree.JCBlock body = caller.finalizer;
		// A finalizer with statements means the try is complete, so the try is removed from the
		// caller's stack list itself and the enclosing context decides.
		if (body != null && !body.stats.isEmpty()) {
			stack.remove(stack.size() - 1);
			return contextCodes(stack, tokens, firstChar);
		}
		com.sun.tools.javac.util.List<JCTree.JCCatch> catchers = caller.catchers;
		if (catchers != null && !catchers.isEmpty()) {
			return new byte[] {18};
		}
		// The last scanned token ends exactly where the try ends.
		if (lastToken.endPos == caller.getEndPosition(((JCTree.JCCompilationUnit) stack.get(0)).endPositions)) {
			return new byte[] {6, 18};
		}
		return new byte[0];
	}
	
	/**
	 * Scans each tree in the stack, skipping variable declarations, for variables and methods
	 * whose name starts with chr, formatted as name, LocalizedStrings.colon and type. Because the
	 * stack holds trimmed clones, only declarations finished before the cursor are seen. Members
	 * of the enclosing class are then listed through expandClasses and placed first, followed by
	 * variables and then methods.
	 */
	public static List<String> collectLocalMembers(CharSequence methodName, List<JCTree> stack, List<Tokens.Token> tokens, final int chr) {
		
		JCTree node = stack.get(stack.size() - 1);
		if (isVariableNameContext(node, tokens) || isNewExpression(node, tokens)) {
			return new ArrayList<String>();
		}
		final List<String> declaredNames = new ArrayList<String>();
		final List<String> fqNames = new ArrayList<String>();
		for (JCTree tree : stack) {
			if (tree instanceof JCTree.JCVariableDecl) {
				continue;
			}
			// The overrides below do not call super for variables, methods, classes or the unit,
			// so no bodies are entered. Each stack level contributes only its own direct
			// declarations.
			tree.accept(new com.sun.tools.javac.tree.TreeScanner() {
					
					public String enclosingName = "";
					
					@Override
					public void visitVarDef(JCTree.JCVariableDecl tree) {
						
						// The first character must equal chr exactly, so matching is
						// case-sensitive.
						if (tree.name.toString().charAt(0) == chr) {
							Type type = tree.type;
							if (type instanceof Type.ArrayType) {
								Pair arr = AutoCompleteCodeAnalyzer.elementTypeOf((Type.ArrayType) type);
								if (arr == null) {
									return;
								}
								String elemType = ((Type) arr.first).toString();
								int dims = (Integer) arr.second;
								// Example: String[][] gives "String" followed by two bracket
								// pairs.
								while (dims-- > 0) {
									elemType = elemType + LocalizedStrings.leftBracket + LocalizedStrings.rightBracket;
								}
								declaredNames.add(tree.name.toString() + LocalizedStrings.colon + elemType);
								return;
							}
							if (!(type instanceof Type.ErrorType)) {
								declaredNames.add(tree.name.toString() + LocalizedStrings.colon + tree.type.tsym.name.toString());
							}
						}
					}
					
					@Override
					public void visitMethodDef(JCTree.JCMethodDecl tree) {
						
						if (tree.name.toString().charAt(0) == chr && !(tree.restype.type instanceof Type.ErrorType)) {
							fqNames.add(tree.name.toString() + formatArgs(((Type.MethodType) tree.type).argtypes) + LocalizedStrings.colon + tree.restype.toString());
						}
					}
					
					// Each parameter contributes its type name, a space, "arg" with a running
					// index from 1, and a comma and space. Array types use their text after the
					// last dot.
					public final String formatArgs(List<Type> paramTypes) {
						
						final StringBuilder disp = new StringBuilder(LocalizedStrings.leftParen);
						int count = 1;
						for (Type param : paramTypes) {
							String typeName;
							if (param instanceof Type.ArrayType) {
								typeName = param.toString();
								if (typeName.indexOf('.') != -1) {
									typeName = typeName.substring(typeName.lastIndexOf('.') + 1);
								}
							} else {
								typeName = param.tsym.name.toString();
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
					public void visitBlock(JCTree.JCBlock block) {
						
						String oldEnclosingName = enclosingName;
						enclosingName = "";
						super.visitBlock(block);
						enclosingName = oldEnclosingName;
					}
					
					@Override
					public void visitClassDef(JCTree.JCClassDecl tree) {
						
						// Nested classes and initializer blocks are skipped, so only fields,
						// methods and other direct members are scanned.
						boolean isRefNested = !enclosingName.equals("");
						String oldEnclosingName = isRefNested ? enclosingName : null;
						for (JCTree t : tree.defs) {
							if (!(t instanceof JCTree.JCClassDecl) && !(t instanceof JCTree.JCBlock)) {
								scan(t);
							}
						}
						if (isRefNested) {
							enclosingName = oldEnclosingName;
						}
					}
					
					@Override
					public void visitTopLevel(JCTree.JCCompilationUnit tree) {
						
					}
				}
			);
		}
		declaredNames.addAll(fqNames);
		final List<String> typeNames = new ArrayList<String>();
		if (enclosingClass != null && enclosingClass.type != null && enclosingClass.type.tsym != null) {
			// Builds the enclosing class's lookup key from the library prefix, its flat name and a
			// semicolon.
			typeNames.add(LocalizedStrings.autocompleteLibrary + enclosingClass.type.tsym.flatName() + LocalizedStrings.semicolon);
			// group 0 with null ranges means expandClasses never calls findSection.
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
		// allNames is searched only within the slice for chr, found through the letter index.
		ArrayList classNames = AutoCompletePresenter.allNames;
		int[] newRanges = rangeFor(classNames, AutoCompletePresenter.letterIndex, chr);
		if (basePackage == null) {
			basePackage = BaseActivity.appContext.getString(com.zennotor.igneous.R.string.misc_base);
		}
		if (newRanges[1] > 0) {
			Tokens.Token lastToken = tokens.get(tokens.size() - 1);
			if (node instanceof JCTree.JCClassDecl && inSupertypeClause(node, tokens)) {
				// Interfaces are dropped after extends unless the token two before the last is
				// interface. In all other supertype cases only interfaces are kept.
				boolean areInterfacesExcluded = tokens.size() > 2 && tokens.get(tokens.size() - 3).kind != Tokens.TokenKind.INTERFACE;
				areInterfacesExcluded = followsExtends(tokens) & areInterfacesExcluded;
				Collections.sort(candidates = new ArrayList<String>(classNames.subList(newRanges[0], newRanges[1])), candidateOrder);
				for (int i = 0, castCount = 0, len = candidates.size(); i < len; i++) {
					if (areInterfacesExcluded) {
						// Flag 0x200 marks an interface, the same test addClassMembers uses.
						// castCount counts removals so that i - castCount stays on the next
						// unremoved entry.
						if ((lookupClass(candidates.get(i - castCount)).second.accessFlags & 0x200) != 0) {
							candidates.remove(i - castCount);
							castCount++;
						}
					} else if ((lookupClass(candidates.get(i - castCount)).second.accessFlags & 0x200) == 0) {
						candidates.remove(i - castCount);
						castCount++;
					}
				}
			} else {
				String exceptionTypeName = null;
				Pair<Type, Integer> chainedType = null;
				if (lastToken.kind == Tokens.TokenKind.NEW) {
					if (isVariableDecl(node)) {
						JCTree varType = ((JCTree.JCVariableDecl) node).vartype;
						// After new, the declared class type of the variable becomes the expected
						// type. For an array type it is replaced by the innermost element type.
						if (varType != null && varType.type instanceof Type.ClassType && varType.type.tsym != null) {
							exceptionTypeName = varType.type.tsym.flatName().toString();
						}
					}
					if (isVariableDecl(node)) {
						JCTree.JCExpression f = ((JCTree.JCVariableDecl) node).vartype;
						if (f instanceof JCTree.JCArrayTypeTree) {
							if (((JCTree.JCArrayTypeTree) f).type instanceof Type.ArrayType) {
								chainedType = arrayElementType((Type.ArrayType) ((JCTree.JCArrayTypeTree) f).type);
								if (chainedType != null) {
									exceptionTypeName = chainedType.first.tsym.flatName().toString();
								}
							}
						}
					}
					newContext = true;
				}
				Collections.sort(candidates = new ArrayList<String>(classNames.subList(newRanges[0], newRanges[1])), candidateOrder);
				if (exceptionTypeName != null) {
					// Builds the lookup key with '$' replaced by '^', the same form listMembers
					// produces.
					String exTypeName = LocalizedStrings.autocompleteLibrary + exceptionTypeName.replaceAll("\\$", "^") + LocalizedStrings.semicolon;
					ClassInfo superCI = lookupClass(exTypeName).second;
					if (superCI == null) {
						Logger.getInstance().logException(new Exception(exTypeName));
					} else {
						// Links the hierarchy before providers and providersIfFlagged are read
						// below.
						ClassGraphBuilder.linkHierarchy(superCI);
						ClassGraphBuilder.linkMixins(superCI);
					}
					ClassInfo[] related = superCI == null ? null : superCI.providers;
					String[] classes = {exTypeName};
					String[] superClassNames = new String[0];
					// Starting at 2 when the type is unknown skips the loop entirely. Otherwise it
					// reads providers first and then providersIfFlagged.
					for (int i = superCI == null ? 2 : 0; i < 2; i++, related = superCI.providersIfFlagged) {
						if (related != null) {
							int currLen = classes.length;
							classes = Arrays.copyOf(classes, related.length + currLen);
							for (ClassInfo relatedClass : related) {
								classes[currLen++] = new String(relatedClass.nameBytes);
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
					// The related candidates are sorted, then inserted at the front from last to
					// first, so they stay in sorted order. Example: [A, B] inserts B, then A,
					// giving A, B, ...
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
						// Records the bracket suffix and how many preferred candidates lead the
						// list.
						pendingArrayDims = new Pair<String, Integer>(sb.toString(), superClassNames.length);
						newContext = false;
					}
					// The expected type itself, when present, goes to the very front.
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
		
		// mainRanges[0] and mainRanges[1] are the lowest and highest letter codes, and one start
		// index per letter follows from index 2. Example: first 'A' and letter 'C' give i = 4, so
		// the slice runs from mainRanges[4] to mainRanges[5]. The highest letter runs to
		// list.size() - 1.
		int first = mainRanges[0];
		int last = mainRanges[1];
		if (letter >= first && letter <= last) {
			final int i = letter - first + 2;
			int s = mainRanges[i];
			int e = letter < last ? mainRanges[i + 1] : list.size() - 1;
			// A zero start for any letter but the first means there are no entries for it.
			if (s == 0 && i > 2) {
				return new int[2];
			}
			// A zero end is replaced by the next positive start further on, or by the list size
			// when none is found.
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
		// A letter outside the indexed span gives {0, 0}. Callers treat an end of 0 as no entries.
		return new int[2];
	}
	
	public static CompletionResult completeQualified(CharSequence methodName, String fileName, int cursorPosition, int[] ranges) {
		
		ArrayList<String> typeSources = new ArrayList<String>();
		// The type recorded for this file at the cursor position decides what follows the dot.
		Pair pair = AutoCompleteTreeVisitor.typesByName.get(fileName).get(cursorPosition);
		if (pair == null) {
			return new CompletionResult();
		}
		// Drops the leading dot.
		CharSequence memberName = methodName.charAt(0) == '.' ? methodName.subSequence(1, methodName.length()) : methodName;
		Type2 type = (Type2) pair.first;
		// A raw type name is listed as a package: its sub-packages and classes are added to the
		// third group.
		if (type instanceof AutoCompleteTreeVisitor.RawTypeName) {
			final List<String> autocompleteMembers = listMembers(type.toString(), memberName);
			ranges[2] += autocompleteMembers.size();
			filterByPrefix(memberName, autocompleteMembers, ranges, 0, true);
			return new CompletionResult(memberName, autocompleteMembers, ranges);
		}
		if (!(type instanceof ClassInfo)) {
			return new CompletionResult();
		}
		typeSources.add(new String(((ClassInfo) type).nameBytes));
		// For a class, pair.second selects whether instance members are included, and group -1 has
		// expandClasses take the group from ranges.
		return expandClasses(memberName, typeSources, ranges, (Boolean) pair.second, 0, -1);
	}
	
	/**
	 * Joins the arrays in argument order into a new array.
	 */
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
		
		// Empty text gives the full name list unfiltered.
		if (methodName.length() == 0) {
			return new CompletionResult(AutoCompletePresenter.allNames);
		}
		
		char chr = methodName.charAt(0);
		
		DebugLog.logInfo("VVV", "" + methodName + "\t" + (int) chr + "\t" + AutoCompletePresenter.letterIndex.length);
		
		// A leading dot starts member completion with fresh group slots.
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
			// Uppercase start: local members and class names are gathered, and their last indices
			// become the first and third group ends.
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
			// Any uppercase start other than 'Z' is filtered normally.
			if (chr < 'Z') {
				return filterCompletions(methodName, fileName, fieldNames, tokens, cursorPosition, new int[] {localsEnd, -1, newEnd, 0});
			}
			ArrayList<String> validNames = new ArrayList<String>();
			if (localsEnd == -1) {
				localsEnd = 0;
			}
			// For 'Z', names from the last local index onward are copied while their simple name
			// starts with an uppercase letter. The first name that does not stops the copy and
			// sets the single group end.
			for (int i = localsEnd; i < fieldNames.size(); i++) {
				String varName = fieldNames.get(i);
				char firstChar = AutoCompletePresenter.simpleNameOf(varName).charAt(0);
				if (firstChar < 'A' || firstChar > 'Z') {
					return filterCompletions(methodName, fileName, validNames, tokens, cursorPosition, new int[] {-1, -1, i - localsEnd, 0});
				}
				validNames.add(varName);
			}
			return filterCompletions(methodName, fileName, validNames, tokens, cursorPosition, new int[] {-1, -1, fieldNames.size(), 0});
		}
		// Lowercase start: local members, then keywords or a suggested variable name, then
		// classes, each group ending where the next begins.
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
		
		// Any other first character gives the full name list.
		return new CompletionResult(AutoCompletePresenter.allNames);
	}
	
	public static CompletionResult filterCompletions(CharSequence methodName, String fileName, List<String> fieldNames, List<Tokens.Token> tokens, int cursorPosition, int[] ranges) {
		
		// A single character has already selected its entries through the letter index, so no
		// further filtering is needed.
		if (methodName.length() == 1) {
			return new CompletionResult(methodName, fieldNames, ranges);
		}
		if (methodName.toString().indexOf('.') != -1) {
			// Text containing a dot is completed as a member access.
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
			// Entries containing '%' (package entries from listMembers) are matched on their text
			// after the last '%'. Entries in the class group are matched on their simple name.
			if (input.indexOf('%') != -1) {
				varName = input.substring(input.lastIndexOf('%') + 1);
			} else if (AutoCompletePresenter.findSection(ranges, i) == 2) {
				varName = AutoCompletePresenter.simpleNameOf(input);
			} else {
				varName = AutoCompletePresenter.trimMemberSuffix(input);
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
				// Dropping one of the first dim preferred entries lowers pendingArrayDims.second,
				// so it keeps counting the preferred entries that remain.
				if (pendingArrayDims != null && count < dim) {
					pendingArrayDims = new Pair<String, Integer>(pendingArrayDims.first, pendingArrayDims.second - 1);
				}
				int previous = i - 1;
				fieldNames.remove(i);
				totalCount--;
				// Every group end from the removed entry's group onward shifts down by one. i is
				// stepped back so that the next entry, now at this index, is examined.
				for (int k = AutoCompletePresenter.findSection(ranges, previous + 1); k < 3; k++) {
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
		// activeLines records the new indices of the camel matches that were appended at the end.
		AutoCompletePresenter.activeLines = new int[filtered.size()];
		int p = fieldNames.size();
		int index = 0;
		for (String object : filtered) {
			fieldNames.add(object);
			AutoCompletePresenter.activeLines[index] = p;
			index++;
			p++;
		}
	}
	
	public static List<String> suggestTypeNames(List<JCTree> stack, List<Tokens.Token> tokens, int chr) {
		
		// A leading -128 means contextCodes chose a variable name, which is decoded from the
		// remaining bytes and returned alone.
		byte[] pTypes = contextCodes(stack, tokens, chr);
		if (pTypes.length > 0 && pTypes[0] == -128) {
			List<String> list1 = new ArrayList<String>();
			list1.add(new String(pTypes, 1, pTypes.length - 1));
			return list1;
		}
		
		List typeNames = AutoCompletePresenter.javaKeywords;
		int[] ranges = rangeFor(typeNames, AutoCompletePresenter.keywordIndex, chr);
		if (ranges[1] > 0 && pTypes.length > 0) {
			List<String> ret = new ArrayList<String>(typeNames.subList(ranges[0], ranges[1]));
			List<String> arrl2 = new ArrayList<String>();
			int count = 0;
			for (int i = 0, len = ret.size(); i < len; i++) {
				boolean isMatch = false;
				for (byte b : pTypes) {
					// A keyword is kept only when its absolute index in the keyword list appears
					// among the codes.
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
			// A negative first code gives the array dimension count. Each kept keyword except the
			// misc_new string gets that many bracket pairs appended. Example: -2 turns int into
			// int plus two bracket pairs.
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
		
		// A prefix that javac does not know as a package gives an empty list.
		if (JavacTask.javacTask.getElements().getPackageElement(prefix) == null) {
			return new ArrayList<String>();
		}
		
		ArrayList<String> fullFetchList = new ArrayList<String>();
		ArrayList<String> autocompleteDroppable = new ArrayList<String>();
		
		for (String existingPath : ClassGraphBuilder.packageNames) {
			if (existingPath.length() > prefix.length()) {
				String head = existingPath.substring(0, prefix.length());
				if (head.equals(prefix)) {
					int dot = existingPath.substring(head.length() + 1).indexOf('.');
					// Example: prefix "a.b" with package "a.b.c.d" gives head "a.b" and the next
					// segment "c". The entry "a.b%c" is stored with its dots replaced by '%'.
					String entry = head + "%" + existingPath.substring(head.length() + 1, dot == -1 ? existingPath.length() : dot + prefix.length() + 1);
					if (!fullFetchList.contains(entry))
						fullFetchList.add(entry.replaceAll("\\.", "%"));
				}
			}
			
		}
		// Classes of the package are taken from the javac package symbol and kept only when
		// lookupClass finds them under the '^'-form key. They are sorted and placed after the
		// sub-packages.
		for (Symbol s : ((Symbol.PackageSymbol) JavacTask.javacTask.getElements().getPackageElement(prefix)).members().getSymbols()) {
			String canonicalPath = LocalizedStrings.autocompleteLibrary + s.flatName().toString().replaceAll("\\$", "^") + LocalizedStrings.semicolon;
			if (lookupClass(canonicalPath).second != null) {
				autocompleteDroppable.add(canonicalPath);
			}
		}
		Collections.sort(autocompleteDroppable, candidateOrder);
		
		fullFetchList.addAll(autocompleteDroppable);
		return fullFetchList;
	}
	
	public static CompletionResult expandClasses(CharSequence methodName, List<String> classNames, int[] ranges, boolean includeInstance, int dotIndex, int group) {
		
		// The first three slots start at -1 and are incremented as items are added. The fourth is
		// 1 when the group is taken from ranges.
		int[] groups = {-1, -1, -1, group == -1 ? 1 : 0};
		int size = classNames.size();
		// Each input name is removed from the front and its results are appended at the back, so
		// the loop over the original count processes only the input names.
		for (int i = 0; i < size; i++) {
			ArrayList<String> staticMembers = new ArrayList<String>();
			String className = classNames.remove(0);
			if (group == -1) {
				// The group is taken from ranges only on the first pass. Afterwards group is no
				// longer -1 and stays fixed.
				group = AutoCompletePresenter.findSection(ranges, i);
			}
			// Primitive names are skipped only in group 0.
			if (group != 0 || !isPrimitiveTypeName(className)) {
				ArrayList<String> members = (ArrayList<String>) listMembers(className, methodName);
				classNames.addAll(members);
				groups[2] += members.size();
				Pair<Boolean, ClassInfo> entry = lookupClass(className);
				addClassMembers(entry, classNames, staticMembers, groups, className, group, includeInstance);
				// Members from dependents and then dependentsIfFlagged are added after the class's
				// own members.
				ClassInfo[] superClasses = entry.second.dependents;
				if (superClasses != null) {
					for (ClassInfo superClass : superClasses) {
						addClassMembers(lookupClass(new String(superClass.nameBytes)), classNames, staticMembers, groups, className, group, includeInstance);
					}
				}
				ClassInfo[] superInterfaces = entry.second.dependentsIfFlagged;
				if (superInterfaces != null) {
					for (ClassInfo superInterface : superInterfaces) {
						addClassMembers(lookupClass(new String(superInterface.nameBytes)), classNames, staticMembers, groups, className, group, includeInstance);
					}
				}
				if (!staticMembers.isEmpty()) {
					classNames.addAll(staticMembers);
				}
				// With instance members included, the public non-special members of the root class
				// are added too, unless this class is the misc_object name itself.
				if (includeInstance && !className.equals(BaseActivity.appContext.getString(com.zennotor.igneous.R.string.misc_object))) {
					for (MethodInfo method : ClassGraphBuilder.rootMembers) {
						if (!method.isSpecial() && (method.accessFlags & 1) != 0) {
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
		
		if (!entry.first.booleanValue() && (entry.second.accessFlags & 1) == 0) {
			return;
		}
		ClassInfo classInfo = entry.second;
		if (classInfo.fields == null) {
			// A class without field data is logged and contributes nothing, not even methods.
			Logger.getInstance().logException(new Exception(new String(entry.second.nameBytes)));
		} else {
			boolean isInterface = (classInfo.accessFlags & 0x200) != 0;
			for (FieldInfo field : classInfo.fields) {
				if (entry.first.booleanValue() || (field.accessFlags & 1) != 0) {
					if (!isInterface && (field.accessFlags & 8) == 0) {
						if (includeInstance) {
							members.add(new String(field.nameBytes) + LocalizedStrings.colon + field.type);
							groups[group]++;
						}
					} else {
						staticMembers.add(AutoCompletePresenter.simpleNameOf(className) + LocalizedStrings.point + new String(field.nameBytes) + LocalizedStrings.colon + field.type);
						groups[group]++;
					}
				}
			}
			MethodInfo[] methods = entry.second.methods;
			// Static methods are always added in qualified form. Instance methods are added only
			// with includeInstance and when the class is an interface or the method is public.
			for (MethodInfo method : methods) {
				if (!method.isSpecial()) {
					short flags = method.accessFlags;
					if ((flags & 8) != 0) {
						staticMembers.add(AutoCompletePresenter.simpleNameOf(className) + LocalizedStrings.point + method + LocalizedStrings.colon + method.returnType);
						groups[group]++;
					} else if (includeInstance && (isInterface || (flags & 1) != 0)) {
						members.add(method + LocalizedStrings.colon + method.returnType);
						groups[group]++;
					}
				}
			}
		}
	}
	
	/**
	 * Boundaries are index 0 plus every later uppercase letter. For each query position k from the
	 * end down to 1, a boundary must match query[k] case-insensitively, the initials must match,
	 * and the query's tail must equal the candidate text there. Example: "gV" with "getValue" has
	 * boundaries {0, 3}; k = 1 matches 'V' at 3, and the tail "V" equals "V". Queries of one
	 * character never match.
	 */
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
	
	/**
	 * Matches query characters against consecutive characters starting at the current boundary. On
	 * a mismatch it moves to the next boundary and retries the same query character. It fails on a
	 * mismatch at the first query character or at the last boundary, and succeeds once the query,
	 * the boundaries or the candidate run out.
	 */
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
