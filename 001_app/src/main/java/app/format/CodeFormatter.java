package app.format;

import android.util.Pair;

import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.util.PathUtils;

import com.zennotor.igneous.util.StoragePermissionNotGrantedException;
import com.sun.tools.javac.file.JavacFileManager;
import com.sun.tools.javac.parser.Tokens;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.Pretty;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Stack;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

import com.sun.tools.javac.parser.JavacParser;
import com.sun.tools.javac.parser.ParserFactory;
import com.sun.tools.javac.parser.ScannerFactory;
import com.sun.tools.javac.util.List;

import javax.tools.DiagnosticListener;

/**
 * An instance of this class is used to do code formatting on a per file basis. One can get 
 * the instance for the desired path via getInstance() or create a new instance for a specific
 * path via select(path). Regions are computed to find the indent of each line.
 * 
 */
public class CodeFormatter {
 /** 
  * A non-javadoc comment together with its start position.
  * 
  */
 public class LineComment implements Tokens.Comment {
  public String text;
  public int pos;
  public LineComment(String text, int pos, int endPos) {
   this.text = text;
   this.pos = pos;
  }
  @Override public Tokens.Comment.CommentStyle getStyle() {
   return Tokens.Comment.CommentStyle.LINE;
  }
  @Override public boolean isDeprecated() {
   return false;
  }
  @Override public String getText() {
   return text;
  }
  @Override public int getSourcePos(int pos) {
   return 0;
  }
 }
 /**
  * Collects the reported diagnostics.
  */
 public class DiagnosticCollector<S> implements DiagnosticListener<S> {
      /**
       * This list is synchronized because report may be called from other threads than the reader.
       */
      public java.util.List<Diagnostic<? extends S>> diagnostics =
      Collections.synchronizedList(new ArrayList<Diagnostic<? extends S>>());
      @Override public void report(Diagnostic<? extends S> diagnostic) {
       diagnostics.add(diagnostic);
      }
     }
 /**
  * A tokenizer that keeps non-javadoc comments as LineComment.
  */
 public class CommentAwareScanner extends com.sun.tools.javac.parser.JavadocTokenizer {
  public CommentAwareScanner(ScannerFactory fac, CharBuffer buf) {
   super(fac, buf);
  }
  @Override public Tokens.Comment processComment(int pos, int endPos, Tokens.Comment.CommentStyle style) {
   char[] buf = getRawCharacters(pos, endPos);
   // Every non-javadoc style, block comments included, becomes a LineComment holding the raw
   // source text.
   if (style == Tokens.Comment.CommentStyle.JAVADOC) return super.processComment(pos, endPos, Tokens.Comment.CommentStyle.JAVADOC);
   else return new LineComment(new String(buf), pos, endPos);
  }
 }
 /**
  * A token stream over a CommentAwareScanner.
  */
 public class CommentAwareParser extends com.sun.tools.javac.parser.Scanner {
  public CommentAwareParser(ScannerFactory fac, com.sun.tools.javac.parser.JavaTokenizer lexer) {
   super(fac, lexer);
  }
 }
 
 public ScannerFactory context;
 public DiagnosticCollector<JavaFileObject> diagnostics;
 public JavacParser compilationUnit;
 public final Stack<Integer> blockStack=new Stack<Integer>();
 // {start, end, indent, ...} for each region
 public int[][] regions;
 public int[] regionHashes;
 public final java.util.List<Pair<Integer,String[]>> comments=new ArrayList<Pair<Integer,String[]>>();
 public static final HashMap<String,CodeFormatter> instances = new HashMap<String,CodeFormatter>();
 public static CodeFormatter instance;
 public static String currentPath;

 public static void clearInstances() {
  instances.clear();
 }
 
 public static String format(String content) throws Exception {
  String oldCurrent = currentPath;
  // hasNoErrors compares against currentPath, so it is set to "." for the duration of the call.
  currentPath = ".";
  if (instance==null)instance=new CodeFormatter(".");
  String rc = instance.formatSource(content);
  currentPath = oldCurrent;
  return rc;
 }
 
 public static CodeFormatter current() throws Exception
 {
  return currentPath==null?null:getInstance(currentPath);
 }
 
 public static CodeFormatter getInstance(String path) throws Exception
 {
  if (instances.containsKey(path))
  {
   return instances.get(path);
  }
  CodeFormatter formatter=new CodeFormatter(path);
  instances.put(path,formatter);
  return formatter;
 }

 public static int compareByPosition(Pair a, Pair b)
 {
  // Orders pairs by ascending Integer in second. It never returns 0, so equal positions compare as
  // -1.
  return ((Integer)a.second).intValue()>((Integer)b.second).intValue()?1:-1;
 }
 
 public final boolean hasNoErrors() {
  // Only ERROR diagnostics whose source name equals currentPath count. A null path always reports
  // errors.
  if (currentPath==null) return false;
  for(Diagnostic<? extends JavaFileObject> diagnostic :diagnostics.diagnostics)
  {
   if (diagnostic.getSource().getName().equals(currentPath))
   {
    if (diagnostic.getKind()==Diagnostic.Kind.ERROR)
    {
     return false;
    }
   }
  }
  return true;
 }
 
 public CodeFormatter(String path) throws Exception
 {
  Context context=createContext(path);
  initContext(context);
  // With no regions, findRegion returns empty and every indent is 0.
  regions=new int[0][0];
  regionHashes=new int[0];
 }
 public final void initContext(Context context)
 {
  this.context=ScannerFactory.instance(context);
 }
 
 public static void removeInstance(String name)
 {
  instances.remove(name);
 }
 
 public static void select(String name) throws Exception
 {
  if (name!=null)
  {
   currentPath=name;
   // An existing formatter for the name is reused, and only a missing one is created.
   if (instances.get(name)==null)instances.put(name,new CodeFormatter(name));
  }
 }
 public final Context createContext(String sourcePath) throws Exception {
  Context context = new Context();
  diagnostics=new DiagnosticCollector<JavaFileObject>();
  // The collector is registered in the context as its DiagnosticListener, so reported diagnostics land in this
  // list.
  context.put(DiagnosticListener.class,diagnostics);

  // Passing true registers this file manager in the context.
  new JavacFileManager(context, true, null);
  
  Log log=Log.instance(context);
  log.useSource(new SimpleJavaFileObject(PathUtils.toUri(sourcePath),JavaFileObject.Kind.CLASS) {});
  return context;
 }
 public String formatCurrent() throws Exception {
  return formatAndWrite("");
 }
 
 public final String formatAndWrite(String content) throws Exception
 {
  content=formatSource(content);
  if (content==null) return null;
  try
  {
   FileUtils.writeFile(FileUtils.fileOf(currentPath),content);
  }
  catch(StoragePermissionNotGrantedException e)
  {
   
  }
  return content;
 }
 public final String formatSource(String content) throws Exception
 {
  if (content.isEmpty())
  {
   content = FileUtils.readFile(currentPath);
  }
  
  // Old errors are cleared so that they cannot block this run. createContext also replaces the
  // collector.
  diagnostics.diagnostics.clear();
  Context context = createContext(currentPath);
  compilationUnit=ParserFactory.instance(context).newParser(content,true,true, true);
  JCTree.JCCompilationUnit tree=compilationUnit.parseCompilationUnit();
  // When this file has a parse error, the result is null and formatAndWrite writes nothing.
  if (!hasNoErrors()) return null;
  final JCTree.JCCompilationUnit unit=tree;
  collectComments(content);
  StringWriter s=new StringWriter();
  Pretty pretty=new Pretty(s,true)
  {
   // intentionally prints nothing
   @Override
   public void visitErroneous(JCTree.JCErroneous tree) {
   }

   @Override
   public void printBlock(List<? extends JCTree> stats
)
      throws IOException {
     print("{");
     // An empty block prints as "{\n\n}", and a non-empty block as "{\n" followed by its
     // statements.
     print("\n"+(stats.size()!=0?"":"\n"));
     this.printStats(stats);
     print("}");
   }

   @Override
   public void printStats(List<? extends JCTree> stats
)
      throws IOException {
    super.printStats(stats);
   }

   @Override
   public void visitVarDef(JCTree.JCVariableDecl tree) {
    try
    {
     // 0x4000 marks an enum constant: print its name, arguments and body only
     if ((tree.mods.flags&0x4000L)!=0L)
     {
      com.sun.tools.javac.tree.DocCommentTable docComments=unit.docComments;
      if (docComments!=null && docComments.hasComment(tree))
      {
       println();
      }
      printDocComment(tree);
      print(tree.name);
      JCTree init=tree.init;
      if (init!=null)
      {
       if (init.hasTag(JCTree.Tag.NEWCLASS))
       {
        JCTree.JCNewClass newClass=(JCTree.JCNewClass)tree.init;
        List<JCTree.JCExpression> args=newClass.args;
        if (args!=null && args.nonEmpty())
        {
         print("(");
         print(newClass.args);
         print(")");
        }
        JCTree.JCClassDecl body=newClass.def;
        if (body!=null && body.defs!=null)
        {
         print(" ");
         printBlock(newClass.def.defs);
        }
        // The initializer is already printed, so printExpr is skipped for a new-class constant.
        return;
       }
       printExpr(tree.init);
      }
     }
     else
     {
      super.visitVarDef(tree);
     }
    }
    catch(Exception e)
    {
    }
   }
  };
  pretty.width=0;
  unit.accept(pretty);
  StringBuilder buf=new StringBuilder(s.toString());
  insertComments(buf);
  String f=buf.toString();
  // Passing the whole length makes len equal content.length(), which forces a full rebuild instead
  // of a shift.
  computeRegions(buf.toString(),"",0,buf.length());
  int off=0;
  int n=buf.length();
  for (int i=0;i<n;i++)
  {
   if (f.charAt(i)=='\n')
   {
    // The region is looked up at the newline, and the character after it decides whether the line
    // starts with }.
    int ind=computeIndent(f,i,i+1);
    if (ind>0)
    {
    StringBuilder s2=new StringBuilder();
    for (int count=ind;count-->0;)
    {
     s2.append(LocalizedStrings.tab);
    }
    // f is the text before any tabs were inserted, so i indexes f. off adds the tabs already
    // inserted into buf. For example, 2 tabs after the first newline move every later insert by 2.
    buf.insert(i+off+1,s2.toString());
    off+=ind;
    }
   }
  }
  return buf.toString();
 }
 /**
  * Find the precomputed indention for the specified position.
  * @param contents the text
  * @param offset position whose region gives the indent
  * @param off position of the first character of the line
  * @return the indent level
  */
 public int computeIndent(CharSequence contents,int offset,int off) {
  int[] pair = findRegion(offset);
  int ind = pair.length > 0 ? pair[2] : 0;
  // A line starting with } is one level less than its region, and never below 0. For example, 3
  // becomes 2.
  if (pair.length > 0 && off < contents.length() && contents.charAt(off)=='}') ind = Math.max( 0, ind - 1 );
  return ind;
 }

/**
 * Computes a local partition on the file. A region is a part of the file from a { up to its
 * matching }, or from the last ) of an if, while, for or switch without braces over the
 * following statement.
 * 
 * @param content the whole text
 * @param replaceText the text that the change replaced at off
 * @param off start of the changed text
 * @param len length of the changed text
 */
 public void computeRegions(CharSequence content,CharSequence replaceText, int off,int len) 
 {
  // instances is static, so this serializes region computation across all formatters.
  synchronized(instances) {
   diagnostics.diagnostics.clear();
   ScannerFactory fac= context;
   com.sun.tools.javac.parser.Lexer s= fac.newScanner(content,true);
   Tokens.Token t; 
   t = s.token();
   blockStack.clear();
   
   String region=content.subSequence(off,off+len).toString();
   String insertedText=replaceText.toString();
   // rebuild all regions when the whole text is given or the change touches braces or parens,
   // otherwise only shift the existing regions
   if (len==content.length() ||
       region.contains(LocalizedStrings.leftCurly) || region.contains(LocalizedStrings.rightCurly) ||
       insertedText.contains(LocalizedStrings.leftCurly) || insertedText.contains(LocalizedStrings.rightCurly) ||
       region.contains(LocalizedStrings.leftParen) || region.contains(LocalizedStrings.rightParen) ||
       insertedText.contains(LocalizedStrings.leftParen) || insertedText.contains(LocalizedStrings.rightParen)
   ){
   
   regions=new int[0][0];
   regionHashes=new int[0];
   ArrayList<Integer> mainControl=new ArrayList<Integer>();
   //mainControl[0]: position of the last ) of a control statement without braces
   //mainControl[1]: current indent level once a control statement was seen
   int ctrIndex=0;
   int parenCount=0;
   // extra levels of control statements nested directly in a braceless one
   int extra=0;
   while (t.kind != Tokens.TokenKind.EOF) {
          if (t.kind==Tokens.TokenKind.IF || t.kind==Tokens.TokenKind.WHILE || t.kind==Tokens.TokenKind.FOR || t.kind==Tokens.TokenKind.SWITCH)
    {
     parenCount++;
             if (mainControl.isEmpty())
             {
              mainControl=new ArrayList<Integer>();
              mainControl.add(0);
              mainControl.add(ctrIndex+1);
             }
             else
             {
              // a control statement directly following a braceless one is indented one level more
              if (mainControl.get(0)==s.prevToken().pos)
              {
               extra++;
              }
              else extra=0;
             }
    }
    else if (t.kind==Tokens.TokenKind.LPAREN) parenCount++;
    else
     if (t.kind==Tokens.TokenKind.RPAREN) 
     {
      // closing paren of a control statement not followed by {: its statement gets a region
      parenCount--;
         if (parenCount==1 && mainControl.size()>0)
         {
          if (s.token(1).kind!=Tokens.TokenKind.LBRACE)
          {
           regions=Arrays.copyOf(regions,regions.length+1);
           regions[regions.length-1]=new int[4];
           regions[regions.length-1][0]=t.pos;
           // A braceless region spans two characters after the closing paren, clamped to the last
           // index. Because findRegion uses strict bounds, a ')' at 40 gives {40,42}, and only
           // offset 41 falls inside it.
           regions[regions.length-1][1]=Math.min(regions[regions.length-1][0]+2,content.length()-1);
           regions[regions.length-1][2]=mainControl.get(1)+extra;
           regionHashes=Arrays.copyOf(regionHashes,regionHashes.length+1);
           // Arrays keep the identity hashCode of Object, so this value marks this exact array as
           // a braceless region for shiftRegions.
           regionHashes[regionHashes.length-1]=regions[regions.length-1].hashCode();
           mainControl.set(0,t.pos);
          }
          // The control keyword also counted one, so this second decrement brings parenCount back
          // to 0 after the condition's closing paren.
          parenCount--;
         }
     }
     else if (t.kind==Tokens.TokenKind.LBRACE) 
     {
      regions=Arrays.copyOf(regions,regions.length+1);
      regions[regions.length-1]=new int[4];
      regions[regions.length-1][0]=t.pos;
      // Once a control keyword has been seen, mainControl is never emptied in this call, so every
      // later indent comes from mainControl[1] instead of ctrIndex.
      regions[regions.length-1][2]=mainControl.isEmpty()?++ctrIndex:mainControl.get(1)+extra;
      regions[regions.length-1][3]=extra;
            blockStack.push(regions.length-1);
            if (!mainControl.isEmpty())
            {
             mainControl.set(1,mainControl.get(1)+1+extra);
            }
            extra=0;
     } 
     else if (t.kind==Tokens.TokenKind.RBRACE) 
     { 
      // A } with no open { is ignored. A { that is never closed keeps end 0, so findRegion never
      // selects it.
      int nestedExtra=blockStack.empty()?0:regions[blockStack.peek()][3];
      if (!blockStack.empty())regions[blockStack.pop()][1]=t.endPos;
      if (mainControl.isEmpty())
       ctrIndex--;
      else
       mainControl.set(1,mainControl.get(1)-1-nestedExtra);
     }
     else if (t.kind==Tokens.TokenKind.SEMI && parenCount==0) extra=0;
     s.nextToken();
     t=s.token();
    }
   }
   else
    shiftRegions(off,len-replaceText.length());
  }
 }

 public final void collectComments(CharSequence content) {
  comments.clear();
  com.sun.tools.javac.parser.Lexer s=new CommentAwareParser(context,new CommentAwareScanner(context,CharBuffer.wrap(content)));
  Tokens.Token t=s.token();
  int tokenIndex=0;
  while (true) {
   if (t.comments!=null) {
    java.util.List<Pair<String,Integer>> found=new ArrayList<Pair<String,Integer>>();
    for (Tokens.Comment comment : t.comments) {
     if (comment instanceof LineComment) {
      // The "\n" ends each comment so that the following token starts on a new line.
      found.add(new Pair<String,Integer>(comment.getText()+"\n",Integer.valueOf(((LineComment)comment).pos)));
     }
    }
    Collections.sort(found,(left,right)->compareByPosition(left,right));
    String[] texts=new String[found.size()];
    for (int index=0;index<texts.length;index++) {
     texts[index]=found.get(index).first;
    }
    // comments are stored by the index of the token that follows them
    comments.add(new Pair<Integer,String[]>(Integer.valueOf(tokenIndex),texts));
   }
   if (t.kind==Tokens.TokenKind.EOF) break;
   s.nextToken();
   t=s.token();
   tokenIndex++;
  }
 }

 public final void insertComments(StringBuilder buf) {
  com.sun.tools.javac.parser.Lexer s=context.newScanner(buf,true);
  Tokens.Token t=s.token();
  int next=comments.isEmpty()?0:comments.get(0).first.intValue();
  int pending=0;
  int tokenIndex=0;
  int shift=0;
  // Comments are matched by token index. The printed text must yield the same token sequence as
  // the source, and comments still pending after the EOF token are dropped.
  while (pending<comments.size()) {
   if (next==tokenIndex) {
    StringBuilder text=new StringBuilder();
    int added=0;
    for (String comment : comments.get(pending).second) {
     // This drops the "\n" that collectComments appended to each comment.
     String body=comment.substring(0,comment.length()-1);
     if (body.indexOf('\n')!=-1) {
      // strip leading tabs of each line, inner lines get one tab
      String[] lines=body.split("\n");
      comment="";
      int lineIndex=0;
      for (String line : lines) {
       int start=0;
       while (start<line.length()) {
        char ch=line.charAt(start);
        start++;
        if (ch!='\t') break;
       }
       // This steps back onto the first non-tab character. "\t\tx" gives start 2 and keeps "x". An
       // empty line gives -1, which Math.max turns into 0.
       start--;
       // The first and last lines get no tab, and the lines between them get one.
       comment=comment+(lineIndex>0 && lineIndex<lines.length-1?LocalizedStrings.tab:"")+line.substring(Math.max(0,start))+'\n';
       lineIndex++;
      }
     }
     text.append(comment);
     added+=comment.length();
    }
    // Token positions refer to the printed text, so shift adds the lengths of the comments already
    // inserted before this point.
    buf.insert(t.pos+shift,text);
    shift+=added;
    pending++;
    if (pending<comments.size()) next=comments.get(pending).first.intValue();
   }
   if (t.kind==Tokens.TokenKind.EOF) break;
   s.nextToken();
   t=s.token();
   tokenIndex++;
  }
 }

 /**
  * Finds the innermost region containing the position.
  * @param offset the position
  * @return the region, or an empty array if none contains it
  */
 public final int[] findRegion(int offset) {
  int[][] all=regions;
  if (all==null) return new int[0];
  int found=-1;
  int bestStart=0;
  int index=0;
  for (int[] region : all) {
   // The latest start wins, which picks the innermost region.
   if (offset>region[0] && offset<region[1] && (bestStart==0 || bestStart<region[0])) {
    bestStart=region[0];
    found=index;
   }
   index++;
  }
  return found==-1?new int[0]:regions[found];
 }

 /**
  * Moves the regions behind the changed position by delta.
  * @param off the changed position
  * @param delta the change in length
  */
 public final void shiftRegions(int off,int delta) {
  for (int[] region : regions) {
   // regions of braceless control statements containing the change stay as they are
   boolean keep=false;
   for (int hash : regionHashes) {
    // A braceless region is kept only when the change lies after its start and no later than its
    // end.
    if (hash==region.hashCode() && off>region[0] && off<=region[1]) {
     keep=true;
     break;
    }
   }
   // Regions ending before off are untouched. Regions starting at or after off move as a whole,
   // and regions containing off only change their end.
   if (!keep && off<=region[1]) {
    if (off<=region[0]) region[0]+=delta;
    region[1]+=delta;
   }
  }
 }
}
