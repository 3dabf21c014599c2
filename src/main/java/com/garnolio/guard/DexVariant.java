/*
 * Rewrites a classes.dex image so string literals, type names and member references point at a new
 * package, and returns the rebuilt bytes. replacePackage parses the input, builds two DexRewriter
 * instances from the rewriter factory, and interns every rewritten class into one DexPool before
 * serializing it. One rewriter swaps the exact old prefix literal for the new package; the other,
 * used for the signature classes, leaves that literal alone. Both send each string through
 * literal, which also applies the renamedEntries and renamedResources maps of the same
 * VariantNames, while type names go to MultiCallbackAdapter. Progress is reported once per class
 * through the supplied PackagingProgress.
 */
package com.garnolio.guard;

import org.jf.dexlib2.writer.io.MemoryDataStore;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.instruction.formats.Instruction20bc;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.iface.instruction.formats.Instruction22c;
import org.jf.dexlib2.iface.instruction.formats.Instruction31c;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21c;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction31c;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.writer.pool.DexPool;
import org.jf.dexlib2.iface.reference.StringReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.immutable.value.ImmutableStringEncodedValue;
import org.jf.dexlib2.iface.value.AnnotationEncodedValue;
import org.jf.dexlib2.iface.value.ArrayEncodedValue;
import org.jf.dexlib2.iface.value.EnumEncodedValue;
import org.jf.dexlib2.iface.value.FieldEncodedValue;
import org.jf.dexlib2.iface.value.MethodEncodedValue;
import org.jf.dexlib2.iface.value.StringEncodedValue;
import org.jf.dexlib2.iface.value.TypeEncodedValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.jf.dexlib2.rewriter.DexRewriter;
import org.jf.dexlib2.rewriter.EncodedValueRewriter;
import org.jf.dexlib2.rewriter.InstructionRewriter;
import org.jf.dexlib2.rewriter.Rewriter;
import org.jf.dexlib2.rewriter.RewriterModule;
import org.jf.dexlib2.rewriter.Rewriters;

public final class DexVariant {

    private DexVariant() {}

    /**
     * Any failure reaches the caller as the original throwable, with RuntimeExceptions first
     * wrapped in an IOException, even though the signature declares no checked exception.
     */
    public static byte[] replacePackage(byte[] classesDex,
                                        String oldPrefix,
                                        String newPackage,
                                        PackagingProgress progressReporter,
                                        VariantNames variantNames) {
        try {
            try {
                DexBackedDexFile source = new DexBackedDexFile(null, classesDex);
                DexRewriter rewriter = rewriter(oldPrefix, newPackage, variantNames, false);
                DexRewriter anchorRewriter = rewriter(oldPrefix, newPackage, variantNames, true);
                // The pool is built with the source file's opcodes, so the output is written for
                // the same opcode set the input was parsed with.
                DexPool pool = new DexPool(source.getOpcodes());
                int total = source.getClasses().size();
                Iterator<? extends ClassDef> classDefs = source.getClasses().iterator();
                int index = 0;
                while (classDefs.hasNext()) {
                    ClassDef classDef = classDefs.next();
                    // The counter is reported before each class is handled, so classes report 0 to
                    // total-1 and the final call after the loop reports total of total.
                    progressReporter.reportProgress(index++, total, "同步安装包引用");
                    String className = classDef.getType();
                    // SignatureGuard and SignatureTrustProvider, plus their nested and anonymous
                    // classes (matched by the "$" prefix), take the anchor rewriter so they keep
                    // the original package literal.
                    DexRewriter nextRewriter = className.equals("Lcom/garnolio/guard/SignatureGuard;")
                            || className.startsWith("Lcom/garnolio/guard/SignatureGuard$")
                            || className.equals("Lcom/garnolio/guard/SignatureTrustProvider;")
                            || className.startsWith("Lcom/garnolio/guard/SignatureTrustProvider$")
                            ? anchorRewriter : rewriter;
                    // Each class is rewritten first and then interned, so the pool only ever sees
                    // already-mapped strings, types and references.
                    pool.internClass(nextRewriter.getClassDefRewriter().rewrite(classDef));
                }
                progressReporter.reportProgress(total, total, "写入安装包引用");
                MemoryDataStore bytes = new MemoryDataStore();
                try {
                    pool.writeTo(bytes);
                    // Called once the pool has been serialized and before any bytes are returned.
                    progressReporter.checkActive();
                    // The store's buffer can be larger than what was written, so only the first
                    // getSize() bytes are copied out.
                    return Arrays.copyOf(bytes.getBuffer(), bytes.getSize());
                } catch (Throwable th) {
                    throw th;
                }
            } catch (RuntimeException error) {
                // Parse and rewrite failures, including the IllegalArgumentException for an
                // unknown instruction format, are wrapped here with a localized message.
                throw new IOException("安装包引用重建失败", error);
            }
        } catch (Throwable undeclared) {
            // Checked failures leave this method undeclared
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Builds a DexRewriter whose module overrides encoded values, instructions and types;
     * packageAnchor is captured and passed to literal for every string, which is why two separate
     * instances are needed.
     */
    private static DexRewriter rewriter(String oldPrefix,
                                        String newPackage,
                                        VariantNames variantNames,
                                        boolean packageAnchor) {
        return new DexRewriter(new RewriterModule() {
            @Override
            public Rewriter getEncodedValueRewriter(Rewriters rewriters) {
                return new EncodedValueRewriter(rewriters) {
                    @Override
                    public EncodedValue rewrite(EncodedValue value) {
                        // String constants in static field initializers and annotation elements
                        // are mapped through the same literal rules as code strings.
                        if (value instanceof StringEncodedValue) {
                            String literal = ((StringEncodedValue) value).getValue();
                            return new ImmutableStringEncodedValue(DexVariant.literal(
                                    packageAnchor,
                                    oldPrefix,
                                    newPackage,
                                    variantNames,
                                    literal));
                        }
                        // Values that hold types or members are wrapped so their references get rewritten
                        switch (value.getValueType()) {
                            case 24:
                                return new RewrittenTypeEncodedValue((TypeEncodedValue) value);
                            case 25:
                                return new RewrittenFieldEncodedValue((FieldEncodedValue) value);
                            case 26:
                                return new RewrittenMethodEncodedValue((MethodEncodedValue) value);
                            case 27:
                                return new RewrittenEnumEncodedValue((EnumEncodedValue) value);
                            case 28:
                                return new RewrittenArrayEncodedValue((ArrayEncodedValue) value);
                            case 29:
                                return new RewrittenAnnotationEncodedValue((AnnotationEncodedValue) value);
                            // Value types not listed, such as numbers and booleans, are returned
                            // unchanged.
                            default:
                                return value;
                        }
                    }
                };
            }

            @Override
            public Rewriter getInstructionRewriter(Rewriters rewriters) {
                return new InstructionRewriter(rewriters) {
                    @Override
                    public Instruction rewrite(Instruction instruction) {
                        // const-string is rebuilt with the same destination register and the
                        // mapped string, so only the referenced string changes.
                        if (instruction.getOpcode() == Opcode.CONST_STRING) {
                            Instruction21c string = (Instruction21c) instruction;
                            int register = string.getRegisterA();
                            String literal = ((StringReference) string.getReference()).getString();
                            ImmutableStringReference replacement = new ImmutableStringReference(DexVariant.literal(packageAnchor, oldPrefix, newPackage, variantNames, literal));
                            return new ImmutableInstruction21c(Opcode.CONST_STRING, register, replacement);
                        }
                        // The jumbo form gets the same treatment in its own 31c format.
                        if (instruction.getOpcode() == Opcode.CONST_STRING_JUMBO) {
                            Instruction31c string = (Instruction31c) instruction;
                            int register = string.getRegisterA();
                            String literal = ((StringReference) string.getReference()).getString();
                            ImmutableStringReference replacement = new ImmutableStringReference(DexVariant.literal(packageAnchor, oldPrefix, newPackage, variantNames, literal));
                            return new ImmutableInstruction31c(Opcode.CONST_STRING_JUMBO, register, replacement);
                        }
                        // Any other reference-carrying instruction whose format is not listed
                        // below throws, and replacePackage turns that into an IOException.
                        if (instruction instanceof ReferenceInstruction) {
                            // Reference-carrying formats are wrapped so their references get rewritten
                            switch (instruction.getOpcode().format.ordinal()) {
                                case 5:
                                    return new RewrittenInstruction20bc((Instruction20bc) instruction);
                                case 7:
                                    return new RewrittenInstruction21c((Instruction21c) instruction);
                                case 13:
                                    return new RewrittenInstruction22c((Instruction22c) instruction);
                                case 20:
                                    return new RewrittenInstruction31c((Instruction31c) instruction);
                                case 24:
                                    return new RewrittenInstruction35c((Instruction35c) instruction);
                                case 27:
                                    return new RewrittenInstruction3rc((Instruction3rc) instruction);
                                default:
                                    throw new IllegalArgumentException();
                            }
                        }
                        // Instructions without references pass through untouched.
                        return instruction;
                    }
                };
            }

            @Override
            public Rewriter getTypeRewriter(Rewriters rewriters) {
                // A null VariantNames fails here with a NullPointerException before any class is
                // processed.
                Objects.requireNonNull(variantNames);
                return new MultiCallbackAdapter(variantNames);
            }
        });
    }

    // Signature classes (packageAnchor) keep the original package name literal
    private static String literal(boolean packageAnchor,
                                  String oldPrefix,
                                  String newPackage,
                                  VariantNames variantNames,
                                  String literal) {
        // Only an exact match is replaced: for example, with oldPrefix "com.a.app", the literal
        // "com.a.app.sub" fails equals and falls through to the maps below.
        if (!packageAnchor && literal.equals(oldPrefix)) {
            return newPackage;
        }
        // File-entry renames are checked before resource renames and apply to anchor classes as
        // well.
        String mappedFile = (String) variantNames.renamedEntries.get(literal);
        if (mappedFile != null) {
            return mappedFile;
        }
        // A resource key matches when the literal is "/" plus the key or the app-assets URL plus
        // the key; for key "x.png" mapped to "y.png", the literal "/x.png" keeps its first 6 - 5 =
        // 1 character and becomes "/y.png". The first matching entry in map iteration order wins.
        for (Map.Entry<?, ?> renamed : ((Map<?, ?>) variantNames.renamedResources).entrySet()) {
            if (literal.equals("/" + (String) renamed.getKey())
                    || literal.equals("https://appassets.androidplatform.net/" + (String) renamed.getKey())) {
                return literal.substring(0, literal.length() - ((String) renamed.getKey()).length())
                        + (String) renamed.getValue();
            }
        }
        // Strings that match no rule are returned unchanged.
        return literal;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
