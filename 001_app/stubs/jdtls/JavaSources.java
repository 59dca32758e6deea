/*
 * Part of the stand-in for the Eclipse JDT language server (see LanguageServer): symbols, hover,
 * references, rename and syntax diagnostics of the project's Java files, read with the JDK's own
 * compiler tree API.
 */
package jdtls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.DiagnosticListener;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Every query builds a fresh compiler task over in-memory text. Names then walks the trees and the
 * LSP replies are assembled from the collected spans.
 */
public class JavaSources {

    /**
     * Searched recursively, skipping folders whose names start with a dot, for .java sources and
     * for the .jar files used as classpath.
     */
    public final String root;
    /**
     * Edited text keyed by file path; text() prefers it over the disk copy, and project() adds its
     * .java entries even when they lie outside root.
     */
    public final Map<String, String> open;
    /**
     * Replaced by every compile call; Names and hover read source positions and doc comments from
     * it, so they must run after the compile that produced their trees.
     */
    public JavacTask task;
    /**
     * The path of each file of the last task.
     */
    public final Map<URI, String> files = new HashMap<>();

    public JavaSources(String root, Map<String, String> open) {
        this.root = root;
        this.open = open;
    }

    public static String path(String uri) {
        return uri.startsWith("file://") ? uri.substring(7) : uri.substring(uri.indexOf(':') + 1);
    }

    public static String uri(String path) {
        return "file://" + path;
    }

    public String text(String path) {
        try {
            // An unreadable file surfaces as IllegalArgumentException rather than IOException.
            return open.containsKey(path) ? open.get(path) : new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + path);
        }
    }

    /**
     * Applies one change; without a range its text is the whole new document.
     */
    public static String apply(String text, JsonObject change) {
        // A change without a range, or with a null range, replaces the whole document.
        String newText = change.get("text").getAsString();
        if (!change.has("range") || change.get("range").isJsonNull()) return newText;
        JsonObject range = change.getAsJsonObject("range");
        int start = offset(text, range.getAsJsonObject("start"));
        // Clamping end to at least start turns a reversed range into a plain insertion instead of
        // a substring exception.
        int end = Math.max(start, offset(text, range.getAsJsonObject("end")));
        return text.substring(0, start) + newText + text.substring(end);
    }

    private static int offset(String text, JsonObject position) {
        int offset = 0;
        for (int line = position.get("line").getAsInt(); line > 0 && offset <= text.length(); line--) {
            int next = text.indexOf('\n', offset);
            offset = next < 0 ? text.length() + 1 : next + 1;
        }
        return Math.min(text.length(), offset + position.get("character").getAsInt());
    }

    private static JsonObject position(String text, int offset) {
        int line = 0, lineStart = 0;
        for (int i = text.indexOf('\n'); i >= 0 && i < offset; i = text.indexOf('\n', i + 1)) {
            line++;
            lineStart = i + 1;
        }
        JsonObject position = new JsonObject();
        position.addProperty("line", line);
        position.addProperty("character", offset - lineStart);
        return position;
    }

    private static JsonObject range(String text, int start, int end) {
        JsonObject range = new JsonObject();
        range.add("start", position(text, start));
        range.add("end", position(text, end));
        return range;
    }

    /**
     * Parses the given files (and attributes them if asked) in a new compiler task.
     */
    private List<CompilationUnitTree> compile(List<String> paths, boolean attribute, DiagnosticListener<JavaFileObject> diagnostics) {
        // Cleared first so the map holds only this task's URIs; Names looks each unit's path up
        // here.
        files.clear();
        List<JavaFileObject> sources = new ArrayList<>();
        for (String path : paths) {
            String text = text(path);
            // Serves the text from text(), so unsaved edits in open are what gets compiled.
            sources.add(new SimpleJavaFileObject(new File(path).toURI(), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return text;
                }
            });
            files.put(new File(path).toURI(), path);
        }
        List<String> jars = new ArrayList<>();
        // Jars are collected only when attributing; a parse-only task gets an empty classpath.
        if (attribute) find(new File(root), ".jar", jars);
        // -proc:none turns off annotation processing.
        task = (JavacTask) ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics,
                Arrays.asList("-proc:none", "-classpath", String.join(File.pathSeparator, jars)), null, sources);
        try {
            List<CompilationUnitTree> units = new ArrayList<>();
            // Parsing must come before analyze; analyze resolves symbols so that Trees.getElement
            // can return elements for the trees.
            for (CompilationUnitTree unit : task.parse()) units.add(unit);
            if (attribute) task.analyze();
            return units;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void find(File dir, String extension, List<String> found) {
        // listFiles gives null for an unreadable path or a non-directory, which ends that branch
        // silently.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory() && !file.getName().startsWith(".")) find(file, extension, found);
            else if (file.getName().endsWith(extension)) found.add(file.getAbsolutePath());
        }
    }

    /**
     * Every name in the project's files (the open ones as edited), with what it resolves to.
     */
    private List<Name> project() {
        // Every call recompiles and attributes the whole project, discarding all diagnostics, so
        // hover, references and rename each pay for a full compile.
        List<String> paths = new ArrayList<>();
        find(new File(root), ".java", paths);
        for (String path : open.keySet()) {
            // The contains check keeps an open file that also lies under root from being compiled
            // twice.
            if (!paths.contains(path) && path.endsWith(".java")) paths.add(path);
        }
        List<Name> names = new ArrayList<>();
        for (CompilationUnitTree unit : compile(paths, true, diagnostic -> { })) new Names(unit, true).scan(unit, names);
        return names;
    }

    /**
     * The offset is computed once, from the first name of that file; all names of a file share one
     * text. Both span ends are inclusive, so a cursor right after a name (offset 14 for a name
     * spanning 10 to 14) still hits it.
     */
    private static Name at(List<Name> names, String path, JsonObject position) {
        int offset = -1;
        for (Name name : names) {
            if (!name.file.equals(path)) continue;
            if (offset < 0) offset = offset(name.text, position);
            if (name.start <= offset && offset <= name.end) return name;
        }
        return null;
    }

    /**
     * Parses only, so the reported problems are syntax errors; severity 1 is LSP Error, anything
     * else is sent as 2, Warning.
     */
    public JsonArray diagnostics(String path) {
        DiagnosticCollector<JavaFileObject> collector = new DiagnosticCollector<>();
        compile(Arrays.asList(path), false, collector);
        String text = text(path);
        JsonArray result = new JsonArray();
        for (Diagnostic<? extends JavaFileObject> d : collector.getDiagnostics()) {
            // A diagnostic without a position (negative start) is placed at the top of the file.
            int start = (int) Math.max(0, d.getStartPosition());
            JsonObject diagnostic = new JsonObject();
            diagnostic.add("range", range(text, start, (int) Math.max(start, d.getEndPosition())));
            diagnostic.addProperty("severity", d.getKind() == Diagnostic.Kind.ERROR ? 1 : 2);
            diagnostic.addProperty("source", "Java");
            diagnostic.addProperty("message", d.getMessage(Locale.ENGLISH));
            result.add(diagnostic);
        }
        return result;
    }

    /**
     * Parse-only and unresolved; the kind numbers are LSP SymbolKind values: 5 Class, 6 Method, 8
     * Field, 9 Constructor, 10 Enum, 11 Interface, 22 EnumMember.
     */
    public JsonArray symbols(String path) {
        JsonArray result = new JsonArray();
        CompilationUnitTree unit = compile(Arrays.asList(path), false, diagnostic -> { }).get(0);
        List<Name> names = new ArrayList<>();
        new Names(unit, false).scan(unit, names);
        for (Name name : names) {
            // Only declarations pass the checks below; identifiers, member selects and variables
            // whose parent isn't a class (locals, parameters) fall to continue.
            Tree tree = name.tree.getLeaf(), parent = name.tree.getParentPath().getLeaf();
            int kind;
            if (tree instanceof ClassTree) {
                Tree.Kind k = tree.getKind();
                kind = k == Tree.Kind.ENUM ? 10 : k == Tree.Kind.INTERFACE || k == Tree.Kind.ANNOTATION_TYPE ? 11 : 5;
            } else if (tree instanceof MethodTree) {
                // A method tree without a return type is a constructor.
                kind = ((MethodTree) tree).getReturnType() == null ? 9 : 6;
            } else if (tree instanceof VariableTree && parent instanceof ClassTree) {
                // Enum constants appear in the tree as fields of the enum initialized with a
                // new-class expression.
                kind = ((VariableTree) tree).getInitializer() instanceof NewClassTree && parent.getKind() == Tree.Kind.ENUM ? 22 : 8;
            } else {
                continue;
            }
            String label = name.name;
            if (tree instanceof MethodTree) {
                List<String> types = new ArrayList<>();
                // Parameter types are written as in the source, giving labels such as "add(int,
                // List<String>)".
                for (VariableTree parameter : ((MethodTree) tree).getParameters()) types.add(parameter.getType().toString());
                label += "(" + String.join(", ", types) + ")";
            }
            JsonObject symbol = new JsonObject();
            symbol.addProperty("name", label);
            symbol.addProperty("kind", kind);
            symbol.add("location", location(name));
            // In the default package getPackageName is null, so the container becomes "".
            symbol.addProperty("containerName", parent instanceof ClassTree ? ((ClassTree) parent).getSimpleName().toString()
                    : unit.getPackageName() == null ? "" : unit.getPackageName().toString());
            result.add(symbol);
        }
        return result;
    }

    public JsonObject hover(String path, JsonObject position) {
        // Returns empty contents when no name sits at the position or its element did not resolve.
        Name name = at(project(), path, position);
        JsonArray contents = new JsonArray();
        if (name != null && name.element != null) {
            JsonObject signature = new JsonObject();
            signature.addProperty("language", "java");
            signature.addProperty("value", describe(name.element));
            contents.add(signature);
            // Uses the task that project() just built; the element belongs to that task.
            String doc = task.getElements().getDocComment(name.element);
            if (doc != null && !doc.trim().isEmpty()) contents.add(doc.trim());
        }
        JsonObject result = new JsonObject();
        result.add("contents", contents);
        return result;
    }

    public JsonArray references(String path, JsonObject position, boolean includeDeclaration) {
        JsonArray result = new JsonArray();
        for (Name name : matches(project(), path, position)) {
            if (includeDeclaration || !name.declaration) result.add(location(name));
        }
        return result;
    }

    public JsonObject rename(String path, JsonObject position, String newName) {
        // Rejects anything that isn't a Java identifier, and keywords too.
        if (!SourceVersion.isIdentifier(newName) || SourceVersion.isKeyword(newName)) throw new IllegalArgumentException("Invalid name " + newName);
        List<Name> matches = matches(project(), path, position);
        // At least one match must be a declaration, so names resolving only into jars or the JDK
        // cannot be renamed.
        if (matches.stream().noneMatch(name -> name.declaration)) throw new IllegalArgumentException("Nothing in the project to rename here");
        JsonObject changes = new JsonObject();
        // Edits are grouped under each file's URI as an LSP WorkspaceEdit changes map; ranges are
        // measured in the text that was compiled.
        for (Name name : matches) {
            if (!changes.has(uri(name.file))) changes.add(uri(name.file), new JsonArray());
            JsonObject edit = new JsonObject();
            edit.add("range", range(name.text, name.start, name.end));
            edit.addProperty("newText", newName);
            changes.getAsJsonArray(uri(name.file)).add(edit);
        }
        JsonObject result = new JsonObject();
        result.add("changes", changes);
        return result;
    }

    /**
     * The names that denote the element at the position; a class takes its constructors along.
     */
    private static List<Name> matches(List<Name> names, String path, JsonObject position) {
        Name at = at(names, path, position);
        List<Name> result = new ArrayList<>();
        if (at == null || at.element == null) return result;
        // A constructor target is widened to its class, so renaming a class also renames its
        // constructor declarations and the names in "new X()".
        Element target = at.element.getKind() == ElementKind.CONSTRUCTOR ? at.element.getEnclosingElement() : at.element;
        for (Name name : names) {
            // this(...) and super(...) name a constructor too, but not by its class's name.
            if (name.name.contentEquals(target.getSimpleName()) && (target.equals(name.element) || name.element != null
                    && name.element.getKind() == ElementKind.CONSTRUCTOR && target.equals(name.element.getEnclosingElement()))) {
                result.add(name);
            }
        }
        return result;
    }

    private static JsonObject location(Name name) {
        JsonObject location = new JsonObject();
        location.addProperty("uri", uri(name.file));
        location.add("range", range(name.text, name.start, name.end));
        return location;
    }

    private static String describe(Element e) {
        // The owner prefix is the enclosing type's qualified name and a dot, or empty for elements
        // inside a package or method.
        String owner = e.getEnclosingElement() instanceof TypeElement ? ((TypeElement) e.getEnclosingElement()).getQualifiedName() + "." : "";
        switch (e.getKind()) {
            case METHOD:
            case CONSTRUCTOR:
                ExecutableElement method = (ExecutableElement) e;
                List<String> parameters = new ArrayList<>();
                for (Element parameter : method.getParameters()) parameters.add(type(parameter.asType()) + " " + parameter.getSimpleName());
                // For example "String com.x.Foo.bar(int a)" for a method and "com.x.Foo.Foo(int
                // a)" for a constructor.
                return (e.getKind() == ElementKind.METHOD ? type(method.getReturnType()) + " " + owner + e.getSimpleName()
                        : owner + e.getEnclosingElement().getSimpleName()) + "(" + String.join(", ", parameters) + ")";
            case CLASS:
            case INTERFACE:
            case ENUM:
            case ANNOTATION_TYPE:
                return ((TypeElement) e).getQualifiedName().toString();
            case PACKAGE:
                return "package " + e;
            case FIELD:
            case ENUM_CONSTANT:
                return type(e.asType()) + " " + owner + e.getSimpleName();
            default:
                return type(e.asType()) + " " + e.getSimpleName();
        }
    }

    private static String type(TypeMirror type) {
        // Removes lowercase package prefixes before a capitalized name:
        // "java.util.List<java.lang.String>" becomes "List<String>", while "java.util.Map.Entry"
        // keeps "Map.Entry".
        return type.toString().replaceAll("\\b(?:[a-z_$][\\w$]*\\.)+(?=[A-Z])", "");
    }

    /**
     * A name written in a file: its span, the element it names (null when not resolved) and
     * whether it declares that element.
     */
    private static class Name {
        /**
         * text is the exact text that was compiled for the file, so spans and ranges are measured
         * against it rather than against disk.
         */
        String file, text, name;
        /**
         * Character offsets into text; end is exclusive.
         */
        int start, end;
        /**
         * Kept so symbols can inspect the declaring tree and its parent.
         */
        TreePath tree;
        /**
         * Null when resolving was off for the scan or getElement threw.
         */
        Element element;
        boolean declaration;
    }

    /**
     * Collects the names of one file. A declaration's name is the first whole word equal to it
     * after its modifiers and type; a span whose text isn't the name (a tree the compiler made
     * up) is skipped, and so is a second name at the same place.
     */
    private class Names extends TreePathScanner<Void, List<Name>> {
        final CompilationUnitTree unit;
        final String file, text;
        final boolean resolve;
        /**
         * Taken from the current task, so one scanner only works with units of that task.
         */
        final SourcePositions positions;
        /**
         * Start offsets already claimed; the first tree to reach an offset keeps it, so a later
         * tree at the same place adds nothing.
         */
        final Set<Long> seen = new HashSet<>();

        Names(CompilationUnitTree unit, boolean resolve) {
            this.unit = unit;
            this.resolve = resolve;
            // Relies on the files map filled by the compile that produced this unit.
            this.file = files.get(unit.getSourceFile().toUri());
            try {
                this.text = unit.getSourceFile().getCharContent(true).toString();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            this.positions = Trees.instance(task).getSourcePositions();
        }

        private long end(Tree tree) {
            // -1 for an absent tree, such as a constructor's missing return type, lets Math.max in
            // the callers ignore it.
            return tree == null ? -1 : positions.getEndPosition(unit, tree);
        }

        private void add(List<Name> names, CharSequence simpleName, long from, boolean declaration) {
            String name = simpleName.toString();
            int start = (int) from;
            // For declarations only: steps past matches that sit inside a longer identifier. For
            // "class s" searched from "class", the "s" at 3 has "a" before it, the one at 4 has
            // "s" before it, and the one at 6 is accepted; if nothing is found start becomes -1.
            while (declaration && start >= 0 && (start = text.indexOf(name, start)) >= 0
                    && (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))
                    || start + name.length() < text.length() && Character.isJavaIdentifierPart(text.charAt(start + name.length())))) {
                start++;
            }
            // Skips anonymous classes (empty name), names not found, spans whose text differs from
            // the name (compiler-made trees) and offsets already taken.
            if (name.isEmpty() || start < 0 || !text.startsWith(name, start) || !seen.add((long) start)) return;
            Name result = new Name();
            result.file = file;
            result.text = text;
            result.name = name;
            result.start = start;
            result.end = start + name.length();
            result.tree = getCurrentPath();
            result.declaration = declaration;
            try {
                // getElement can throw on some trees; the exception is swallowed and element stays
                // null.
                result.element = resolve ? Trees.instance(task).getElement(getCurrentPath()) : null;
            } catch (RuntimeException ignored) {
            }
            names.add(result);
        }

        @Override
        public Void visitIdentifier(IdentifierTree tree, List<Name> names) {
            add(names, tree.getName(), positions.getStartPosition(unit, tree), false);
            return super.visitIdentifier(tree, names);
        }

        @Override
        public Void visitMemberSelect(MemberSelectTree tree, List<Name> names) {
            // A member select's name is the last characters before its end, so for "a.b.foo" it
            // starts at end minus 3.
            add(names, tree.getIdentifier(), end(tree) - tree.getIdentifier().length(), false);
            return super.visitMemberSelect(tree, names);
        }

        @Override
        public Void visitClass(ClassTree tree, List<Name> names) {
            // Starting after the modifiers keeps the class name from being matched inside an
            // annotation.
            add(names, tree.getSimpleName(), Math.max(positions.getStartPosition(unit, tree), end(tree.getModifiers())), true);
            return super.visitClass(tree, names);
        }

        @Override
        public Void visitMethod(MethodTree tree, List<Name> names) {
            // A constructor the compiler added has no end in the source.
            if (end(tree) < 0) return null;
            // The search starts after modifiers, return type and type parameters, so in "<T> T
            // get()" it starts past the "T".
            long from = Math.max(positions.getStartPosition(unit, tree), Math.max(end(tree.getModifiers()), end(tree.getReturnType())));
            for (Tree parameter : tree.getTypeParameters()) from = Math.max(from, end(parameter));
            // A constructor is recorded under its class's simple name, the word written in the
            // source.
            add(names, tree.getReturnType() == null ? ((ClassTree) getCurrentPath().getParentPath().getLeaf()).getSimpleName() : tree.getName(), from, true);
            return super.visitMethod(tree, names);
        }

        @Override
        public Void visitVariable(VariableTree tree, List<Name> names) {
            // Searching past the type means a variable declared as "Index index" matches its own
            // name, not the type.
            add(names, tree.getName(), Math.max(positions.getStartPosition(unit, tree), Math.max(end(tree.getModifiers()), end(tree.getType()))), true);
            return super.visitVariable(tree, names);
        }
    }
}
