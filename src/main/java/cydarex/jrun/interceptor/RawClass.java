/*
 * Parses a JVM class file from a byte array into its header fields, constant pool, interfaces,
 * fields, methods and class attributes, lets callers add and look up constant pool entries, and
 * writes the structure back out in the same order. The constant pool Vector holds pool index n at
 * Vector position n-1, and constant_pool_count stays one more than the number of pool slots. Both
 * invariants must hold for the lookups and for serialisation. read must run before any other
 * method, because every getter and adder works on the Vectors it builds. The interface, method and
 * attribute readers are given the same constant pool Vector, so entries added later are visible to
 * them.
 */
package cydarex.jrun.interceptor;

import cydarex.jrun.util.RB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RawClass {
    int magic;
    int minor_version;
    int major_version;
    int constant_pool_count;
    Vector constantPool;
    int access_flags;
    int this_class;
    int super_class;
    int interface_count;
    Vector interfaces;
    int field_count;
    Vector fields;
    int method_count;
    Vector methods;
    int attribute_count;
    Vector attributes;

    /**
     * Reuses an existing Utf8 entry for the name, but always appends a new Class entry even if one
     * already names this class.
     */
    public short addConstantPoolClass(final String className) {
          final short index = addConstantPoolUtf8(className);
          return addConstantPoolEntry(new ConstantClass(index));
    }

    /**
     * The count before the increment is the new entry's 1-based pool index. For example, a count
     * of 10 means slots 1..9 exist, so the entry lands at Vector position 9, pool index 10 is
     * returned, and the count becomes 11. The add and the increment share one lock so that two
     * adders cannot get the same index.
     */
    protected short addConstantPoolEntry(final ConstantInterface ci) {
        synchronized (this) {
            constantPool.addElement(ci);
            return (short) constant_pool_count++;
        }
    }

    /**
     * Only the three Utf8 strings are shared with existing entries; the NameAndType, Class and
     * Methodref entries are always appended. The NameAndType entry is added before the Class
     * entry.
     */
    public short addConstantPoolMethodref(final String name,
            final String method, final String signature) {
        final short nameandtype = addConstantPoolNameAndType(method, signature);
        final short classindex = addConstantPoolClass(name);
        return addConstantPoolEntry(new ConstantMethodref(classindex,
                nameandtype));
    }

    public short addConstantPoolNameAndType(final String name,
            final String signature) {
        final short nameindex = addConstantPoolUtf8(name);
        final short signatureindex = addConstantPoolUtf8(signature);
        return addConstantPoolEntry(new ConstantNameAndType(nameindex,
                signatureindex));
    }

    /**
     * Searches for a String entry whose Utf8 index matches and returns its 1-based pool index;
     * otherwise a new String entry is appended.
     */
    public short addConstantPoolString(final String s) {
        final short stringindex = addConstantPoolUtf8(s);

        // Look for a matching String Constant
        ConstantString cs = null;

        final int size = constantPool.size();
        int i = 0;
        while (i < size) {
            ConstantInterface ci = (ConstantInterface) constantPool.elementAt(i);
            if (ci instanceof ConstantString
                    && ((ConstantString) ci).getStringIndex() == stringindex) {
                cs = (ConstantString) ci;
                // Entries start with 1 instead of 0
                return (short) (i + 1);
            }
            i++;
        }

        // Create a new entry if a match was not found
        return (cs == null) ? addConstantPoolEntry(new ConstantString(stringindex))
                : stringindex;
    }

    /**
     * Returns the existing 1-based index of an equal Utf8 string, so repeated names share one
     * entry.
     */
    public short addConstantPoolUtf8(final String s) {
        final short index = findConstantPoolUtf8(s);
        return (index == -1) ? addConstantPoolEntry(new ConstantUtf8(s)) : index;
    }

    /**
     * Linear scan that returns the first matching Utf8 entry, or -1 when none matches.
     */
    public short findConstantPoolUtf8(final String s) {
        short index = -1;

        final int size = constantPool.size();
        int i = 0;
        while (i < size) {
            final ConstantInterface ci = (ConstantInterface) constantPool.elementAt(i);
            if (ci instanceof ConstantUtf8
                    && ((ConstantUtf8) ci).getString().equals(s)) {
                // Entries start with 1 instead of 0
                index = (short) (i + 1);
                break;
            }
            i++;
        }
        return index;
    }

    public int getAccessFlags() {
        return access_flags;
    }

    /**
     * Counts the operand stack slots taken by a method descriptor's parameters. A long or double
     * takes 2 slots, and any other type, object or array takes 1. For example,
     * "(ILjava/lang/String;[JD)V" becomes "ILjava/lang/String;[JD", and the scan gives I=1, the
     * String reference 1, [J 1 (the flag makes the J count once) and D 2, for a total of 5.
     */
    public int getCallStackSize(final String signature) {
        int i = 0;
        boolean lastTokenWasAnArray = false;
        String sig = signature;
        // Take the part within the ()s
        final int endindex = sig.indexOf(")");
        // When the descriptor has no ")", the whole string is scanned as parameters.
        if (endindex > 0) {
            sig = sig.substring(1, endindex);
        }
        while (sig.length() != 0) {
            if (sig.startsWith("[")) {
                lastTokenWasAnArray = true;
                sig = sig.substring(1);
            } else if (sig.startsWith("L")) {
                i += 1;
                lastTokenWasAnArray = false;
                final int semicolonindex = sig.indexOf(";");
                sig = sig.substring(semicolonindex + 1);
            } else {
                if (lastTokenWasAnArray) {
                    i += 1;
                } else {
                    i += getTypeSize(sig.substring(0, 1));
                }
                lastTokenWasAnArray = false;
                // A base type as the last character ends the scan at once, because substring(1) of
                // a one-character string would leave nothing to scan anyway.
                if (sig.length() > 1) {
                    sig = sig.substring(1);
                } else {
                    return i;
                }
            }
        }

        return i;
    }

    /**
     * Converts a 1-based pool index to the 0-based Vector position.
     */
    public ConstantInterface getConstantEntry(final short i) {
        return (ConstantInterface) constantPool.elementAt(i - 1);
    }

    public Vector getConstantPool() {
        return constantPool;
    }

    public int getConstantPoolCount() {
        return constant_pool_count;
    }

    /**
     * Returns null when the entry at this index is not a Utf8 constant.
     */
    public String getConstantUtf8(final short index) {
        String s = null;
        final ConstantInterface ci = getConstantEntry(index);
        if (ci instanceof ConstantUtf8) {
            s = ((ConstantUtf8) ci).getString();
        }
        return s;
    }

    public String[] getInterfaceNames() {
        final String[] names = new String[interface_count];
        for (int i = 0; i < interface_count; i++) {
            names[i] = ((ClassInterface) interfaces.elementAt(i)).getName();
        }
        return names;
    }

    public Vector getMethods() {
        return methods;
    }

    /**
     * The whole text after ")" goes to getTypeSize, so a return type of "D" or "J" counts 2 and
     * every other return type counts 1.
     */
    public int getReturnStackSize(final String sig) {
        int i = 0;
        // Take the part after the ()s
        final int endindex = sig.indexOf(")");
        if (endindex > 0) {
            final String sub = sig.substring(endindex + 1);
            i += getTypeSize(sub);
        }
        return i;
    }

    /**
     * getSuperClassNameIndex already resolves the Class entry to its Utf8 name index, so only the
     * Utf8 lookup remains here.
     */
    public String getSuperClassName() {
        String name = null;

        // Index 0 means there is no super class
        final int index = getSuperClassNameIndex();
        if (index != 0) {
            name = ((ConstantUtf8) constantPool.elementAt(index - 1)).getString();
        }

        return name;
    }

    /**
     * A super_class of 0 is passed through as 0, so callers can tell that no super class entry is
     * present.
     */
    public int getSuperClassNameIndex() {
        short index = 0;
        if (super_class != 0) {
            index = ((ConstantClass) constantPool.elementAt(super_class - 1)).getNameIndex();
        }
        return index;
    }

    public String getThisClassName() {
        final int index = getThisClassNameIndex();
        return ((ConstantUtf8) constantPool.elementAt(index - 1)).getString();
    }

    public int getThisClassNameIndex() {
        return ((ConstantClass) constantPool.elementAt(this_class - 1)).getNameIndex();
    }

    public int getTypeSize(final String sig) {
        int i = 1;
        if (sig.equals("D") || sig.equals("J")) {
            i = 2;
        }
        return i;
    }

    /**
     * The fields are read in strict class file order, each count immediately before its items. The
     * constant pool must be parsed first because the interface, method and attribute readers
     * receive it. A wrong magic number or an unreadable pool aborts with an IOException, and
     * truncated input fails through DataInputStream.
     */
    public void read(final String name, final byte[] bytecode) throws IOException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytecode);
        final DataInputStream dis = new DataInputStream(bais);
        magic = dis.readInt();
        if (magic != 0xCAFEBABE) {
            throw new IOException(RB.getString(this, "RawClass.BadMagic", name));
        }
        minor_version = dis.readUnsignedShort();
        major_version = dis.readUnsignedShort();
        constant_pool_count = dis.readUnsignedShort();
        constantPool = readConstantPool(name, dis, constant_pool_count);
        if (constantPool == null) {
            throw new IOException(RB.getString(this, "RawClass.InvalidConstantPool", name));
        }
        access_flags = dis.readUnsignedShort();
        this_class = dis.readUnsignedShort();
        super_class = dis.readUnsignedShort();

        interface_count = dis.readUnsignedShort();
        interfaces = new Vector();
        for (int i = 0; i < interface_count; i++) {
            final ClassInterface ci = new ClassInterface(constantPool);
            ci.read(dis);
            interfaces.addElement(ci);
        }

        field_count = dis.readUnsignedShort();
        fields = new Vector();
        for (int i = 0; i < field_count; i++) {
            final ClassField cf = new ClassField();
            cf.read(dis);
            fields.addElement(cf);
        }

        method_count = dis.readUnsignedShort();
        methods = new Vector();
        for (int i = 0; i < method_count; i++) {
            final ClassMethod cm = new ClassMethod(constantPool);
            cm.read(dis);
            methods.addElement(cm);
        }

        attribute_count = dis.readUnsignedShort();
        attributes = new Vector();
        for (int i = 0; i < attribute_count; i++) {
            final ClassAttribute ca = new ClassAttribute(constantPool);
            ca.read(dis);
            attributes.addElement(ca);
        }

    }

    /**
     * Starts at 1 because the pool count is one more than the number of slots. Returns null as
     * soon as it meets an unknown tag, so read rejects the class instead of misreading the rest of
     * the stream.
     */
    protected Vector readConstantPool(final String name,
            final DataInputStream dis, final int count) throws IOException {
        final Vector cp = new Vector();
        for (int i = 1; i < count; i++) {
            ConstantInterface ci = null;
            final byte tag = dis.readByte();
            switch (tag) {
            case 7: // CONSTANT_Class
                ci = new ConstantClass();
                break;
            case 9: // CONSTANT_Fieldref
                ci = new ConstantFieldref();
                break;
            case 10: // CONSTANT_Methodref
                ci = new ConstantMethodref();
                break;
            case 11: // CONSTANT_InterfaceMethodref
                ci = new ConstantInterfaceMethodref();
                break;
            case 8: // CONSTANT_String
                ci = new ConstantString();
                break;
            case 3: // CONSTANT_Integer
                ci = new ConstantInteger();
                break;
            case 4: // CONSTANT_Float
                ci = new ConstantFloat();
                break;
            case 5: // CONSTANT_Long
                ci = new ConstantLong();
                break;
            case 6: // CONSTANT_Double
                ci = new ConstantDouble();
                break;
            case 12: // CONSTANT_NameAndType
                ci = new ConstantNameAndType();
                break;
            case 1: // CONSTANT_Utf8
                ci = new ConstantUtf8();
                break;
            case 16: // CONSTANT_MethodType
            case 19: // CONSTANT_Module
            case 20: // CONSTANT_Package
                ci = new BaseSingleIndexConstant() { };
                break;
            case 17: // CONSTANT_Dynamic
            case 18: // CONSTANT_InvokeDynamic
                ci = new BaseDoubleIndexConstant() { };
                break;
            case 15: // CONSTANT_MethodHandle: the reference kind, then the reference's index
                ci = new BaseSingleIndexConstant() {
                    byte kind;

                    public void read(DataInputStream dis) throws IOException {
                        kind = dis.readByte();
                        super.read(dis);
                    }

                    public void write(DataOutputStream dos) throws IOException {
                        dos.writeByte(getTag());
                        dos.writeByte(kind);
                        dos.writeShort(getIndex1());
                    }
                };
                break;
            default:
                System.out.println(RB.getString(this,
                        "RawClass.UnknownTag", 
                        String.valueOf(tag), name));
                return null;
            }
            // Tags from 15 up are built as generic anonymous constants, so the tag just read is
            // stored on them directly.
            if (tag >= 15)
                ((BaseConstant) ci).tag = tag;
            ci.read(dis);
            cp.addElement(ci);
            // Longs and Doubles are represented by two Constant pool entries
            if (tag == 5
                    || tag == 6) {
                // Second entry is some type of base constant
                i++;
                // A long or double occupies two pool slots. The extra placeholder and the skipped
                // loop index keep Vector positions aligned with pool indices, so that later
                // entries can still be found at index-1.
                cp.addElement(new BaseConstant());
            }
        }
        return cp;
    }

    /**
     * Writes everything back in the order read consumed it, and also writes any entries added
     * since. Casting to short keeps the low 16 bits, so unsigned values up to 65535 come out
     * unchanged.
     */
    public byte[] toByteArray() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(magic);
        dos.writeShort((short) minor_version);
        dos.writeShort((short) major_version);
        dos.writeShort((short) constant_pool_count);
        // Every slot is written, including long and double placeholders, and there are
        // constant_pool_count-1 of them.
        for (int i = 0; i < constant_pool_count - 1; i++) {
            ((ConstantInterface) constantPool.elementAt(i)).write(dos);
        }
        dos.writeShort((short) access_flags);
        dos.writeShort((short) this_class);
        dos.writeShort((short) super_class);

        dos.writeShort((short) interface_count);
        for (int i = 0; i < interface_count; i++) {
            ((ClassInterface) interfaces.elementAt(i)).write(dos);
        }
        dos.writeShort((short) field_count);
        for (int i = 0; i < field_count; i++) {
            ((ClassField) fields.elementAt(i)).write(dos);
        }
        dos.writeShort((short) method_count);
        for (int i = 0; i < method_count; i++) {
            ((ClassMethod) methods.elementAt(i)).write(dos);
        }
        dos.writeShort((short) attribute_count);
        for (int i = 0; i < attribute_count; i++) {
            ((ClassAttribute) attributes.elementAt(i)).write(dos);
        }
        return baos.toByteArray();
    }

}
