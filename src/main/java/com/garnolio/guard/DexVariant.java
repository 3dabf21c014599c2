package com.garnolio.guard;

import buffer.ByteStore;
import dexclass.DexClassDef;
import dexfile.DexClassSet;
import dexfile.DexFileSource;
import dexformat.Format20bcInstruction;
import dexformat.Format21cInstruction;
import dexformat.Format22cInstruction;
import dexformat.Format31cInstruction;
import dexformat.Format35cInstruction;
import dexformat.Format3rcInstruction;
import dexinsn.DexInstruction;
import dexinsn.ReferencingInstruction;
import dexinsnimpl.FixedFormat21cInstruction;
import dexinsnimpl.FixedFormat31cInstruction;
import dexop.DexOpcode;
import dexpool.DexWritePool;
import dexref.StringRef;
import dexrefimpl.FixedStringRef;
import dextype.TypedItem;
import dexutil.DexClassIterator;
import encoded.EncodedItem;
import encodedimpl.FixedStringValue;
import encodedkind.AnnotationValue;
import encodedkind.ArrayValue;
import encodedkind.EnumValue;
import encodedkind.FieldValue;
import encodedkind.MethodValue;
import encodedkind.StringValue;
import encodedkind.TypeValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.jf.dexlib2.rewriter.DexRewriter;
import org.jf.dexlib2.rewriter.EncodedValueRewriter;
import org.jf.dexlib2.rewriter.InstructionRewriter;
import org.jf.dexlib2.rewriter.Rewriter;
import org.jf.dexlib2.rewriter.RewriterModule;
import org.jf.dexlib2.rewriter.Rewriters;
import org.jf.dexlib2.rewriter.a0_2;
import org.jf.dexlib2.rewriter.b0_2;
import org.jf.dexlib2.rewriter.c0_2;
import org.jf.dexlib2.rewriter.m_2;
import org.jf.dexlib2.rewriter.n_2;
import org.jf.dexlib2.rewriter.o_2;
import org.jf.dexlib2.rewriter.p_2;
import org.jf.dexlib2.rewriter.q_2;
import org.jf.dexlib2.rewriter.r_2;
import org.jf.dexlib2.rewriter.x_2;
import org.jf.dexlib2.rewriter.y_2;
import org.jf.dexlib2.rewriter.z_2;

public final class DexVariant {

    private DexVariant() {}

    /**
     * Rewrites every class in classesDex for a repackaged variant and returns the new dex bytes.
     * Failures reach the caller as an IOException even though none is declared.
     */
    public static byte[] replacePackage(byte[] classesDex,
                                        String oldPrefix,
                                        String newPackage,
                                        PackagingProgress progressReporter,
                                        VariantNames variantNames) {
        try {
            try {
                DexFileSource source = new DexFileSource(null, classesDex);
                DexRewriter rewriter = rewriter(oldPrefix, newPackage, variantNames, false);
                DexRewriter anchorRewriter = rewriter(oldPrefix, newPackage, variantNames, true);
                DexWritePool pool = new DexWritePool(source.opcodes);
                new DexClassSet(source);
                int total = source.classCount;
                DexClassIterator classDefs = new DexClassIterator(new DexClassSet(source), 0);
                int index = 0;
                while (classDefs.hasNext()) {
                    TypedItem classDef = (DexClassDef) classDefs.next();
                    // Progress runs from 0 to total-1 while classes are read, and the step after
                    // the loop reports total/total.
                    progressReporter.reportProgress(index++, total, "同步安装包引用");
                    String className = classDef.typeName();
                    // Signature classes and their nested classes ($ suffix) use the anchor
                    // rewriter, so their copy of the old package literal is left unchanged. File
                    // and resource renames still apply to them.
                    DexRewriter nextRewriter = className.equals("Lcom/garnolio/guard/SignatureGuard;")
                            || className.startsWith("Lcom/garnolio/guard/SignatureGuard$")
                            || className.equals("Lcom/garnolio/guard/SignatureTrustProvider;")
                            || className.startsWith("Lcom/garnolio/guard/SignatureTrustProvider$")
                            ? anchorRewriter : rewriter;
                    pool.addClass((DexClassDef) nextRewriter.a.rewrite(classDef));
                }
                progressReporter.reportProgress(total, total, "写入安装包引用");
                ByteStore bytes = new ByteStore(4, false);
                bytes.size = 0;
                bytes.data = new byte[0];
                try {
                    pool.writeTo(bytes);
                    progressReporter.checkActive();
                    // The store's backing array can be longer than what was written, so only the
                    // first size bytes are returned.
                    return Arrays.copyOf((byte[]) bytes.data, bytes.size);
                } catch (Throwable th) {
                    throw th;
                }
            } catch (RuntimeException error) {
                throw new IOException("安装包引用重建失败", error);
            }
        } catch (Throwable undeclared) {
            // Checked failures leave this method undeclared
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * packageAnchor is passed through to literal() and only decides whether the exact old package
     * string is replaced. The type rewriter is the same in both modes.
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
                    public EncodedItem rewrite(EncodedItem value) {
                        // String values are mapped as text. They are never wrapped, so a string
                        // constant is never treated as a type or member reference.
                        if (value instanceof StringValue) {
                            String literal = ((StringValue) value).text();
                            return new FixedStringValue(DexVariant.literal(
                                    packageAnchor,
                                    oldPrefix,
                                    newPackage,
                                    variantNames,
                                    literal));
                        }
                        // Values that hold types or members are wrapped so their references get rewritten
                        switch (value.valueType()) {
                            // Cases 24 to 29 are the dex encoded-value type codes matching the
                            // casts: type, field, method, enum, array and annotation. Other kinds
                            // are returned unchanged.
                            case 24:
                                return new r_2(this, (TypeValue) value);
                            case 25:
                                return new p_2(this, (FieldValue) value);
                            case 26:
                                return new q_2(this, (MethodValue) value);
                            case 27:
                                return new o_2(this, (EnumValue) value);
                            case 28:
                                return new n_2(this, (ArrayValue) value);
                            case 29:
                                return new m_2(this, (AnnotationValue) value);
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
                    public DexInstruction rewrite(DexInstruction instruction) {
                        // Both const-string forms are handled before the generic reference branch,
                        // which would otherwise take them as 21c and 31c formats. The target
                        // register is kept, and only the string is mapped.
                        if (instruction.opcode() == DexOpcode.CONST_STRING) {
                            Format21cInstruction string = (Format21cInstruction) instruction;
                            int register = string.registerA();
                            String literal = ((StringRef) string.reference()).text();
                            FixedStringRef replacement = new FixedStringRef(DexVariant.literal(packageAnchor, oldPrefix, newPackage, variantNames, literal));
                            return new FixedFormat21cInstruction(DexOpcode.CONST_STRING, register, replacement);
                        }
                        if (instruction.opcode() == DexOpcode.CONST_STRING_JUMBO) {
                            Format31cInstruction string = (Format31cInstruction) instruction;
                            int register = string.registerA();
                            String literal = ((StringRef) string.reference()).text();
                            FixedStringRef replacement = new FixedStringRef(DexVariant.literal(packageAnchor, oldPrefix, newPackage, variantNames, literal));
                            return new FixedFormat31cInstruction(DexOpcode.CONST_STRING_JUMBO, register, replacement);
                        }
                        if (instruction instanceof ReferencingInstruction) {
                            // Reference-carrying formats are wrapped so their references get rewritten
                            switch (instruction.opcode().format.ordinal()) {
                                case 5:
                                    return new x_2(this, (Format20bcInstruction) instruction);
                                case 7:
                                    return new y_2(this, (Format21cInstruction) instruction);
                                case 13:
                                    return new z_2(this, (Format22cInstruction) instruction);
                                case 20:
                                    return new a0_2(this, (Format31cInstruction) instruction);
                                case 24:
                                    return new b0_2(this, (Format35cInstruction) instruction);
                                case 27:
                                    return new c0_2(this, (Format3rcInstruction) instruction);
                                default:
                                    throw new IllegalArgumentException();
                            }
                        }
                        // Instructions that reference nothing pass through unchanged.
                        return instruction;
                    }
                };
            }

            @Override
            public Rewriter getTypeRewriter(Rewriters rewriters) {
                // A null variantNames fails here, when the rewriter is built.
                Objects.requireNonNull(variantNames);
                return new VariantTypeRewriter(variantNames);
            }
        });
    }

    // Signature classes (packageAnchor) keep the original package name literal
    private static String literal(boolean packageAnchor,
                                  String oldPrefix,
                                  String newPackage,
                                  VariantNames variantNames,
                                  String literal) {
        // Matching is by whole string only. A literal that merely starts with oldPrefix, such as a
        // class name in dotted form, is kept as is.
        if (!packageAnchor && literal.equals(oldPrefix)) {
            return newPackage;
        }
        String mappedFile = (String) variantNames.renamedEntries.get(literal);
        if (mappedFile != null) {
            return mappedFile;
        }
        // A resource key matches only as "/key" or as the app-assets URL plus key, and only the
        // key suffix is swapped. For example, with key "a.js" mapped to "b.js", "/a.js" becomes
        // "/b.js".
        for (Map.Entry<?, ?> renamed : ((Map<?, ?>) variantNames.renamedResources).entrySet()) {
            if (literal.equals("/" + (String) renamed.getKey())
                    || literal.equals("https://appassets.androidplatform.net/" + (String) renamed.getKey())) {
                return literal.substring(0, literal.length() - ((String) renamed.getKey()).length())
                        + (String) renamed.getValue();
            }
        }
        return literal;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
