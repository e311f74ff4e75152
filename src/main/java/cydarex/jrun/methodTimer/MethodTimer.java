package cydarex.jrun.methodTimer;

import cydarex.jrun.interceptor.ClassMethod;
import cydarex.jrun.interceptor.ClassMethodAttribute;
import cydarex.jrun.interceptor.ClassMethodCode;
import cydarex.jrun.interceptor.ConstantClass;
import cydarex.jrun.interceptor.ConstantInterface;
import cydarex.jrun.interceptor.ConstantMethodref;
import cydarex.jrun.interceptor.ConstantNameAndType;
import cydarex.jrun.interceptor.FilterList;
import cydarex.jrun.interceptor.IndexInstruction;
import cydarex.jrun.interceptor.Instruction;
import cydarex.jrun.interceptor.InstructionInterface;
import cydarex.jrun.interceptor.InterceptInterface;
import cydarex.jrun.interceptor.OpcodeTable;
import cydarex.jrun.interceptor.RawClass;
import cydarex.jrun.interceptor.SingleByteInstruction;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* An interceptor which logs information about method entry, method exit, 
* and method calls out the method for performance tuning.<p>
*/
public class MethodTimer implements InterceptInterface {

	/** Name of the properties file that is read by default if the constructor
	* with no parameters is called. */
	public static final String DEFAULT_PROPERTY_FILE = "MethodTimer.properties";
	
	/** The name of the property file that is used to create the instance. */
	String propertyFileName;
	
	/** The properties for this interceptor. */
	Properties properties;

	/** Suffix appended to the logging class name for the method called at the entry of a method. */
	public static final String LOG_ENTER_METHOD = ".logEnterMethod";
	
	/** Suffix appended to the logging class name for the method called at the exit of a method. */
	public static final String LOG_EXIT_METHOD = ".logExitMethod";
	
	/** Suffix appended to the logging class name for the method called before a method call. */
	public static final String LOG_BEFORE_METHOD_CALL = ".logBeforeMethodCall";
	
	/** Suffix appended to the logging class name for the method called after a method call. */
	public static final String LOG_AFTER_METHOD_CALL = ".logAfterMethodCall";

	/** Wildcard value for list of filters. */
	public static final String LIST_ALL = "*";
	
	/** List of fully qualified classes to exclude from load. */
	FilterList excludeLoadList;
	
	/** List of fully qualified method calls that should not be logged by default. */
	FilterList excludeCallList;
	
	/** List of fully qualified method calls that are logged even if they
	* match the excludeCallList list. */
	FilterList includeCallList;
	
	/** Fully qualified class and method name of the method called at method entry. */
	String defaultLogEnterMethod;
	
	/** Fully qualified class and method name of the method called at method exit. */
	String defaultLogExitMethod;
	
	/** Fully qualified class and method name of the method called before a method call. */
	String defaultLogBeforeMethodCall;
	
	/** Fully qualified class and method name of the method called after a method call. */
	String defaultLogAfterMethodCall;

	/** Home for debug files. */
	String debugHome;
	
	/** Write debug files. */
	boolean debug = false;
	
	/** Logging classes whose init method has been called, keyed by class name. */
	Hashtable logClasses = new Hashtable();
	
	/** The property in the properties file that specifies the logging class
	* name to use for logging. */
	String loggingClassKey =null;
	
	/** The classes to modify for method logging.  Keys are class names,
	* values are instances of MethodTimerClass. */
	Hashtable classes = new Hashtable();
	
	/** If no logging.class key was present, then no interception is performed. */
	boolean disabled = false;
	
	/**
	* Instantiate a method interceptor using the default property file.
	* @exception IOException Thrown if the property file cannot be processed.
	*/
	public MethodTimer() throws IOException {
		this ((String)null);
	}

	/**
	* Instantiate a method interceptor using the property file.
	* @param propertyFileName The properties to use for the instance.  The
	* properties must be the same as used with <code>MethodTimer(Properties)</code>
	* @exception IOException Thrown if the property file cannot be processed.
	*/
	public MethodTimer(String propertyFileName) throws IOException {
		
		// A null name falls back to the default file, which is resolved against the working
		// directory.
		if ( propertyFileName == null ) { propertyFileName = DEFAULT_PROPERTY_FILE; }
		this.propertyFileName = propertyFileName;
		loadProperties();
	}

	/**
	* Instantiate a method interceptor using a pre-loaded properties file.
	* The properties associated with this type of instantiation are those
	* used with the <code>MethodTimer()</code> constructors.
	* @param properties The properties to use for the instance.  The
	* properties must be the same as used with <code>MethodTimer()</code>
	* @exception IOException Thrown if the property file cannot be processed.
	*/
	public MethodTimer(Properties properties) throws IOException {
		this.properties = properties;
		processProperties();
	}

/**
* Called after a class has been loaded. The interceptor
* uses this method to invoke an init() method on an already known
* logging class.
* @param className The name of the class.
* @param clazz The object that represents the class.
*/	
	public void classLoaded (String className, Class clazz) {
		// Only classes already recorded by validation are re-initialized here, and init is called
		// again even if it ran before.
		if ( logClasses.get(className) != null ) {
			initLogClass(className,clazz,true);
		}
	}

	/**
	* Get the class name for a constant method reference.  For instance, if the
	* reference is java/lang/IO/PrintStream.print(Ljava/lang/String;)V, the
	* return value will be "java/lang/IO/PrintStream".
	* @param rawClass An instance of RawClass on which to retrieve the method name.
	* This is the class that contains the call being processed.
	* @param intf The interface object which represents the method call.  Calling
	* interface should determine if the ConstantInterface passed to this method
	* is an instance of ConstantMethodref or ConstantInterfaceMethodref.
	* @return The full class name of the class that contains the target method.
	*/
	protected String getClassName (RawClass rawClass, ConstantMethodref intf) {
		String className = null;
		ConstantInterface ref = rawClass.getConstantEntry ( intf.getClassIndex() );
		if ( ref instanceof ConstantClass ) {
			className = rawClass.getConstantUtf8 ( 
				((ConstantClass)ref).getNameIndex()
			);
		}
		return className;
	}

	/**
	* Get the instruction at a given offset.  This is a convenience method,
	* and is the same as <code>((Instruction)instructions.elementAt(instructionOffset)).getInstruction()</code>
	* @param instruction The list of instructions.
	* @param instructionOffset The array index of the desired instruction.
	* @return The instruction at the given array index.
	*/
	protected InstructionInterface getInstructionAt(Vector instruction, int instructionOffset) {

		return ((Instruction)instruction.elementAt(instructionOffset)).getInstruction();
	}

	/**
	* Get the method name for a constant method reference.  For instance, if the
	* reference is java/lang/IO/PrintStream.print(Ljava/lang/String;)V, the
	* return value will be "print".
	* @param rawClass An instance of RawClass on which to retrieve the method name.
	* This is the class that contains the call being processed.
	* @param intf The interface object which represents the method call.  Calling
	* interface should determine if the ConstantInterface passed to this method
	* is an instance of ConstantMethodref or ConstantInterfaceMethodref.
	* @return The method name for the class that contains the target method.
	*/
	protected String getMethodName (RawClass rawClass, ConstantMethodref intf) {
		String methodName = null;
		ConstantInterface ref = rawClass.getConstantEntry ( intf.getNameAndTypeIndex() );
		if ( ref instanceof ConstantNameAndType ) {
			methodName = rawClass.getConstantUtf8 ( 
				((ConstantNameAndType)ref).getNameIndex()
			);
		}
		return methodName;
	}

	/**
	* Get the method type for a constant method reference.  For instance, if the
	* reference is java/lang/IO/PrintStream.print(Ljava/lang/String;)V, the
	* return value will be "(Ljava/lang/String;)V".
	* @param rawClass An instance of RawClass on which to retrieve the method name.
	* This is the class that contains the call being processed.
	* @param intf The interface object which represents the method call.  Calling
	* interface should determine if the ConstantInterface passed to this method
	* is an instance of ConstantMethodref or ConstantInterfaceMethodref.
	* @return The method type for the class that contains the target method.
	*/
	protected String getMethodType (RawClass rawClass, ConstantMethodref intf) {
		String methodType = null;
		ConstantInterface ref = rawClass.getConstantEntry ( intf.getNameAndTypeIndex() );
		if ( ref instanceof ConstantNameAndType ) {
			methodType = rawClass.getConstantUtf8 ( 
				((ConstantNameAndType)ref).getTypeIndex()
			);
		}
		return methodType;
	}

	/**
	* Get the instruction offset from where a notify return should be inserted.
	* The offset is the offset of the final return instruction, and the
	* instructions which make the notification call should be placed in front
	* of the return instruction.
	* @param instructions The instructions for the method being modified.
	* @return The instruction offset of the return, or -1 if the method does
	* not end with a return instruction.
	*/
	protected int getReturnInsertionIndex (Vector instructions) {
		// The instruction list must hold at least one instruction, otherwise elementAt(-1) throws.
		int index = instructions.size() - 1;
		int opcode = getInstructionAt(instructions,index).getOpcode().getOpcode();
		// These are the six return opcodes, 172..177. A method that ends in athrow or goto gives
		// -1.
		switch ( opcode ) {
			case 177: // return
			case 172: // ireturn
			case 176: // areturn
			case 173: // lreturn
			case 174: // freturn
			case 175: // dreturn
				break;
			default:
				index = -1;
		}
		return index;
	}

	/**
	* Call the static init(Properties) method of the logging class with the
	* interceptor properties.
	* @param className The name of the class to initialize.
	* @param clazz The class to initialize.
	*/
	protected void initLogClass ( String className, Class clazz ) {
		initLogClass ( className, clazz, false );
	}

	/**
	* Call the static init(Properties) method of the logging class with the
	* interceptor properties with optional check for already loaded.
	* @param className The name of the class to initialize.
	* @param clazz The class to initialize.
	* @param ignoreAlreadyInit Initialize the class even if it is already
	* being tracked.
	*/
	protected void initLogClass ( String className, Class clazz, boolean ignoreAlreadyInit ) {

		boolean doit = true;
		
		// Validation of each logging method calls this, and several logging methods may share one
		// class. The check limits init to the first of those calls.
		if ( ! ignoreAlreadyInit && logClasses.get(className) != null ) {
			doit = false;
		}
		if ( doit )  { 
			try {
				Method init = clazz.getMethod("init",new Class[]{Properties.class});
				if ( init != null ) {
					init.invoke (null, new Object[] {PropertiesUtil.trimParent(properties,loggingClassKey)} );
				}
			} catch ( Exception e ) {  
				// ignore missing method and any errors
			}
			// The class is recorded even if init is missing or throws, so classLoaded will still
			// retry init for it.
			logClasses.put (className,clazz);
		}
	}

	/**
	* Insert the code necessary to call a static method.
	* @param code The code that is being modified.
	* @param methodReferenceIndex The constant pool index to a constant
	* method reference index value output by <code>RawClass.addConstantPoolMethodref()</code>.
	* @param insertionIndex The instruction where the call should be inserted.
	* @return The next instruction offset following the inserted method call.
	*/
	protected int insertStaticMethodCall (
		ClassMethodCode code, 
		short methodReferenceIndex, 
		int insertionIndex 
	) throws IOException {
		
		IndexInstruction instruction = new IndexInstruction(OpcodeTable.getOpcode(184 /* invokestatic */),0);
		instruction.setIndexValue (methodReferenceIndex);
		code.insertInstructionAt (instruction,insertionIndex++);
		return insertionIndex;
	}

	/**
	* Insert the code necessary to call a virtual method.
	* @param code The code that is being modified.
	* @param methodReferenceIndex The constant pool index to a constant
	* method reference index value output by <code>RawClass.addConstantPoolMethodref()</code>.
	* @param insertionIndex The instruction where the call should be inserted.
	* @return The next instruction offset following the inserted method call.
	*/
	protected int insertVirtualMethodCall (
		ClassMethodCode code, 
		short methodReferenceIndex, 
		int insertionIndex 
	) throws IOException {
		
		IndexInstruction instruction = new IndexInstruction(OpcodeTable.getOpcode(182 /* invokevirtual */),0);
		instruction.setIndexValue (methodReferenceIndex);
		code.insertInstructionAt (instruction,insertionIndex++);
		return insertionIndex;
	}

	/**
	* Insert the code necessary to push a constant pool entry on the stack
	* using an ldc_w instruction.
	* @param code The code that is being modified.
	* @param localReferenceIndex The constant pool index.
	* @param insertionIndex The instruction where the call should be inserted.
	* @return The next instruction offset following the inserted ldc_w instruction.
	*/
	protected int insertldc_w (
		ClassMethodCode code, 
		short localReferenceIndex, 
		int insertionIndex 
	) throws IOException {
		
		// ldc_w takes a 16-bit constant pool index, so it works however large the pool grows after
		// entries are added.
		IndexInstruction instruction = new IndexInstruction(OpcodeTable.getOpcode(19 /* ldc_w */),0);
		instruction.setIndexValue (localReferenceIndex);
		code.insertInstructionAt (instruction,insertionIndex++);
		return insertionIndex;
	}

	/**
	* Insert the code necessary to load a long on the stack using an instruction
	* with a WIDE modifier.
	* @param code The code that is being modified.
	* @param localReferenceIndex The local variable number.
	* @param insertionIndex The instruction where the call should be inserted.
	* @return The next instruction offset following the inserted lload instruction.
	*/
	protected int insertlload (
		ClassMethodCode code, 
		short localReferenceIndex, 
		int insertionIndex 
	) throws IOException {
		
		// The wide prefix lets lload take a 16-bit local index. The timer slots sit past every
		// existing local and may exceed 255.
		code.insertInstructionAt (
			new SingleByteInstruction(OpcodeTable.getOpcode(196 /* wide */),0),
			insertionIndex++
		);
		IndexInstruction instruction = 
			new IndexInstruction(OpcodeTable.getOpcode(22 /* lload */),0);
		instruction.setIndexValue (localReferenceIndex);
		code.insertInstructionAt (instruction,insertionIndex++);
		return insertionIndex;
	}

	/**
	* Insert the code necessary to push null on the stack.
	* @param code The code that is being modified.
	* @param insertionIndex The instruction where the call should be inserted.
	* @return The next instruction offset following the inserted aconst_null instruction.
	*/
	protected int insertloadnull (
		ClassMethodCode code, 
		int insertionIndex 
	) throws IOException {
		
		code.insertInstructionAt (
			new SingleByteInstruction(OpcodeTable.getOpcode(1 /* aconst_null */),0),
			insertionIndex++
		);
		return insertionIndex;
	}

	/**
	* Insert the code necessary to push local variable 0 (this) on the stack.
	* @param code The code that is being modified.
	* @param insertionIndex The instruction where the call should be inserted.
	* @return The next instruction offset following the inserted aload_0 instruction.
	*/
	protected int insertloadthis (
		ClassMethodCode code, 
		int insertionIndex 
	) throws IOException {
		
		code.insertInstructionAt (
			new SingleByteInstruction(OpcodeTable.getOpcode(42 /* aload_0 */),0),
			insertionIndex++
		);
		return insertionIndex;
	}

	/**
	* Insert a byte code to store a long to a local variable.  This method
	* inserts the actual lstore instruction and the WIDE prefix.
	* @param code The code that is being modified.
	* @param localReferenceIndex The local variable index for the store.
	* @param insertionIndex The instruction where the call should be inserted.
	* @return The next instruction offset following the inserted lstore instruction.
	*/
	protected int insertlstore ( 
		ClassMethodCode code, 
		short localReferenceIndex, 
		int insertionIndex 
	) throws IOException {

			// This uses the same wide form as insertlload, so the store and the later loads
			// address the same slot at any index.
			code.insertInstructionAt (
				new SingleByteInstruction(OpcodeTable.getOpcode(196 /* wide */),0),
				insertionIndex++
			);
			IndexInstruction instruction = 
				new IndexInstruction(OpcodeTable.getOpcode(55 /* lstore */),0);
			instruction.setIndexValue(localReferenceIndex);
			code.insertInstructionAt (instruction,insertionIndex++);
			return insertionIndex;
	}

	/**
	* Insert a byte code for a long subtraction.  This method
	* inserts the actual lsub instruction.
	* @param code The code that is being modified.
	* @param insertionIndex The instruction where the call should be inserted.
	* @return The next instruction offset following the inserted lsub instruction.
	*/
	protected int insertlsub ( 
		ClassMethodCode code, 
		int insertionIndex 
	) throws IOException {

		code.insertInstructionAt (
			new SingleByteInstruction(OpcodeTable.getOpcode(101 /* lsub */),0),
			insertionIndex++
		);
		return insertionIndex;
	}

	/**
	* Insert the code necessary to push a short integer constant on the stack
	* using an sipush instruction.
	* @param code The code that is being modified.
	* @param value The constant value to be pushed onto the stack.
	* @param insertionIndex The instruction where the call should be inserted.
	* @return The next instruction offset following the inserted sipush instruction.
	*/
	protected int insertsipush (
		ClassMethodCode code, 
		int value, 
		int insertionIndex 
	) throws IOException {
		
		IndexInstruction instruction = new IndexInstruction(OpcodeTable.getOpcode(17 /* sipush */),0);
		// The value is cast to short. Anything outside -32768..32767 wraps.
		instruction.setIndexValue ( (short) value );
		code.insertInstructionAt (instruction,insertionIndex++);
		return insertionIndex;
	}

	/**
	* Check to see if a class is being loaded by the interceptor. This allows
	* the loader to avoid infinite recursion.
	* @param className The name of the class to test.
	* @return true if the interceptor should load the class.
	*/
	public boolean isLoadedByInterceptor ( String className ) {

		// Classes that match excludeload are left to the parent loader. This keeps the interceptor
		// from handling the classes it depends on itself.
		if ( excludeLoadList.isMatch (className) ) {
			return false;
		}
		return true;
	}

	/**
	* Check to see if a method call should be considered for logging.  This provides
	* a convenience method for subclasses so the call validation will only need
	* to be implemented once.
	* @param methodCallClassName The fully qualified class name for method to match.
	* @param callFilter The FilterList to use to check for a valid call name.
	* @return true if the call should be included.
	*/
	protected boolean isValid ( String methodCallClassName, FilterList callFilter ) {

		// A null filter means no calls are logged. mtc.calls stays null when no "<name>.calls"
		// property exists, so that class wraps no calls unless a method override supplies a
		// filter.
		if ( methodCallClassName == null || callFilter == null )  { return false; }
		
		
		// the method call may be excluded by the exclude list and brought
		// back by the include list
		
		boolean exclude = false;
		
		if ( excludeCallList != null ) {
			exclude = excludeCallList.isMatch ( methodCallClassName);
		}

		boolean include = false;
		
		if ( includeCallList != null ) {
			include = includeCallList.isMatch ( methodCallClassName );
		}
		
		// next, check for explicit match in passed filterList
		
		boolean isValid = callFilter.isMatch (methodCallClassName,false);
		
		// now check for wildcard "*"
		
		if ( ! isValid ) {
			// When there is no explicit match, a filter with the wildcard takes every call the
			// exclude list does not match, and those the include list brings back, for example
			// "java.lang.String.length" with includecalls covering it. A filter without the
			// wildcard takes only its explicit matches.
			boolean allMatch = callFilter.hasMatchAll();
			if ( allMatch ) {
				isValid = ( ! exclude || include );
			}
		}
		return isValid;
	}
	
	/**
	* Load properties from the file.
	* @exception IOException Thrown when there is a fatal error trying to load
	* the properties file.
	*/
	protected void loadProperties() throws IOException{

		FileInputStream f = new FileInputStream (propertyFileName);
		properties = new Properties();
		properties.load(f);
		f.close();
		processProperties();
	}

/**
* Crude logging to standard out.
* Arguments use the following convention.<br/>
* <ul>
*	<li>Class1Name is the class that contains the enclosing method
*	<li>hashCode1 identifies the instance on which the enclosing method is called
*	<li>enclosingMethodName is the name of the enclosing method of the code being called
*	<li>methodType is the full method type including arguments and return value
*	<li>Class2Name is the class that is being called by the enclosing method
*	<li>calledMethodName is the name of the method being called
*	<li>callMethodType is the type of the method being called
*	<li>calledInstructionIndex is the source line number from where this call was made
*	<li>time is the System.currentTimeMillis() difference on the method call, including the
*		time spent in the called method.
* </ul>
* @param Class1Name The enclosing class.
* @param hashCode1 The instance of the method being called.
* @param enclosingMethodName The enclosing method.
* @param methodType The type of the enclosing method.
* @param Class2Name The name of the class for the method being called.
* @param calledMethodName The name of the method being called.
* @param callMethodType The type of the called method.
* @param calledInstructionIndex The source line number from where this call was made.
* @param time The time to make the call and return.
*/
	public static void logAfterMethodCall(
		String Class1Name,
		int hashCode1,
		String enclosingMethodName,
		String methodType,
		String Class2Name,
		String calledMethodName,
		String callMethodType,
		int calledInstructionIndex,
		long time
	) { 
		// hashCode1, methodType and callMethodType are accepted to fit the required signature, but
		// they are not printed.
		System.out.println(
			"CALL EXIT:  " + Class1Name + "." + enclosingMethodName + " " 
			+ Class2Name + "." + calledMethodName
			+ " line " + calledInstructionIndex + " " + time  + "ms" );
	}

/**
* Crude logging to standard out.
* Arguments use the following convention.<br/>
* <ul>
*	<li>Class1Name is the class that contains the enclosing method
*	<li>hashCode1 identifies the instance on which the enclosing method is called
*	<li>enclosingMethodName is the name of the enclosing method of the code being called
*	<li>methodType is the full method type including arguments and return value
*	<li>Class2Name is the class that is being called by the enclosing method
*	<li>calledMethodName is the name of the method being called
*	<li>callMethodType is the type of the method being called
*	<li>calledInstructionIndex is the source line number from where this call was made
* </ul>
* @param Class1Name The enclosing class.
* @param hashCode1 The instance of the method being called.
* @param enclosingMethodName The enclosing method.
* @param methodType The type of the enclosing method.
* @param Class2Name The name of the class for the method being called.
* @param calledMethodName The name of the method being called.
* @param callMethodType The type of the called method.
* @param calledInstructionIndex The source line number from where this call was made.
*/
	public static void logBeforeMethodCall(
		String Class1Name,
		int hashCode1,
		String enclosingMethodName,
		String methodType,
		String Class2Name,
		String calledMethodName,
		String callMethodType,
		int calledInstructionIndex
	) { 
		System.out.println(
			"CALL ENTER: " + Class1Name + "." + enclosingMethodName + " " 
			+ Class2Name + "." + calledMethodName
			+ " line " + calledInstructionIndex );
	}
/**
* Crude logging to standard out.
* Arguments use the following convention.<br/>
* <ul>
*	<li>Class1Name is the class that contains the enclosing method
*	<li>hashCode1 identifies the instance on which the enclosing method is called
*	<li>enclosingMethodName is the name of the enclosing method of the code being called
*	<li>methodType is the full method type including arguments and return value
* </ul>
* @param Class1Name The enclosing class.
* @param hashCode1 The instance of the method being called.
* @param enclosingMethodName The enclosing method.
* @param methodType The type of the enclosing method.
*/
	public static void logEnterMethod(
		String Class1Name,
		int hashCode1,
		String enclosingMethodName,
		String methodType
	) { 
		System.out.println(
			"ENTER " + Class1Name + "." + enclosingMethodName);
	}
/**
* Crude logging to standard out.
* Arguments use the following convention.<br/>
* <ul>
*	<li>Class1Name is the class that contains the enclosing method
*	<li>hashCode1 identifies the instance on which the enclosing method is called
*	<li>enclosingMethodName is the name of the enclosing method of the code being called
*	<li>methodType is the full method type including arguments and return value
* </ul>
* @param Class1Name The enclosing class.
* @param hashCode1 The instance of the method being called.
* @param enclosingMethodName The enclosing method.
* @param methodType The type of the enclosing method.
* @param overallTime The amount of time spent in the method call.
*/
	public static void logExitMethod(
		String Class1Name,
		int hashCode1,
		String enclosingMethodName,
		String methodType,
		long overallTime
	) { 
		System.out.println(
			"EXIT  " + Class1Name + "." + enclosingMethodName 
			+ " " + overallTime + "ms" );
	}

	/**
	 * Modify a class as it is loaded for method logging.
	 * @param className The name of the class to load
	 * @param classBytes The bytes for the class read by the ClassLoader.
	 * @return the original or the modified version of the bytes.
	 * @exception IOException Thrown by the interceptor for any problem.
	 */
	public byte[] modifyLoadedClass ( String className, byte[] classBytes ) throws IOException  {
		
		// With no logging.class property, every class passes through unchanged.
		if ( disabled ) { return classBytes; }
		
		// inner classes are not instrumented

		if ( className.indexOf("$") > 0 ) {
			// Any '$' after the first character marks the name as nested.
			return classBytes;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream ( classBytes );
		DataInputStream dis = new DataInputStream ( bis );
		RawClass rawClass = new RawClass ();
		rawClass.read ( className, classBytes );
		String requestedKeyName = className;	// key of the superclass or interface
		
		// don't instrument interfaces
		boolean ignoreSubclasses = false;
		int accessFlags = rawClass.getAccessFlags();
		// 0x200 is the class file ACC_INTERFACE flag. An interface that is matched by its own name
		// is never instrumented.
		if ( (accessFlags & 0x200 /* interface */) != 0 ) {
			ignoreSubclasses = true;
		}

		// Lookup order: the exact class name first, then the direct superclass, then the directly
		// implemented interfaces. A superclass or interface entry counts only when its
		// "subclasses" property is true.
		MethodTimerClass mtc = (MethodTimerClass)classes.get ( requestedKeyName );
		if ( mtc == null ) {
			// check super class name to see if this was tagged to set via an interface
			String superClass = "includeSubclasses";
			requestedKeyName = rawClass.getSuperClassName();
			if ( requestedKeyName != null ) {
				requestedKeyName = requestedKeyName.replace('/','.');
				mtc = (MethodTimerClass)classes.get ( requestedKeyName );
				if ( mtc != null && ! mtc.subclasses ) {
					mtc = null;
				}
			}
			if ( mtc == null ) {
				// check interfaces
				ignoreSubclasses = true;
				// ignoreSubclasses is preset to true, so an interface match without the subclasses
				// flag is dropped at the check below. Only a flagged interface clears it.
				String[] interfaceNames = rawClass.getInterfaceNames();
				for ( int i=0; i < interfaceNames.length; ++i ) {
					requestedKeyName = interfaceNames[i].replace('/','.');
					mtc = (MethodTimerClass)classes.get ( requestedKeyName );
					if ( mtc != null && mtc.subclasses ) {
						ignoreSubclasses = false;
						break;
					}
				}
			}
		}
		// This drops interfaces and any match that came through an unflagged interface.
		if ( ignoreSubclasses ) { mtc = null; }
		byte[] modifiedBytes = classBytes;
		if ( mtc != null ) {
			updateMethods ( className, rawClass, requestedKeyName, mtc );
			// updateMethods changes rawClass in place, and the bytes are rebuilt from it only when
			// something was matched.
			modifiedBytes = rawClass.toByteArray();
		}
		if ( debug ) {
			try {
				// The debug copy is written even when no change was made. debugHome always ends
				// with a separator, as processProperties ensures.
				String filename = debugHome + "MethodTimer_"+className+".class";
				FileOutputStream out = new FileOutputStream ( filename );
				out.write ( modifiedBytes );
				out.close();
			} catch ( Exception e ) { 
				e.printStackTrace();
			}
		}
		return modifiedBytes;
	}

	/**
	* Process the properties once the properties have been loaded.
	*/
	protected void processProperties() throws IOException {

		// The exclude and include lists are built before the logging.class check. They are used by
		// isLoadedByInterceptor even when interception is disabled.
		String value = properties.getProperty("excludeload");
		if ( value == null ) {
			value = "java.*,javax.*,sun.*,org.omg.CORBA.*";
		}
		excludeLoadList = new FilterList ( value );
		
		value = properties.getProperty("excludecalls");
		if ( value == null ) { value = "java.*,javax.*,sun.*,org.omg.CORBA.*"; }
		excludeCallList = new FilterList ( value );
		
		value = properties.getProperty("includecalls");
		if ( value == null ) { value = LIST_ALL; }
		includeCallList = new FilterList ( value );
		
		// logging.class holds a key prefix, not a class name. For example, logging.class=timer
		// makes "timer.class" supply the logging class, and the same prefix is passed to the
		// logging class's init.
		loggingClassKey = properties.getProperty ( "logging.class" );
		if ( loggingClassKey == null ) { 
			disabled=true; 
			return; 
		}

		String loggingKey = loggingClassKey+".class";
		String loggingClassName = properties.getProperty ( loggingKey );
		// A logging.class prefix without its ".class" entry is a fatal configuration error.
		if ( loggingClassName == null ) {
			throw new IOException ( 
				RB.getString ( this, "MethodTimer.MissingKey", loggingKey ) 
			);
		}
		
		// Each logging method is validated when the properties are processed, so a bad class or
		// signature fails construction instead of failing class loading later.
		defaultLogEnterMethod = loggingClassName + LOG_ENTER_METHOD;
		validateLogEnterMethod ( defaultLogEnterMethod );
		defaultLogExitMethod = loggingClassName + LOG_EXIT_METHOD;
		validateLogExitMethod ( defaultLogExitMethod );
		defaultLogBeforeMethodCall = loggingClassName + LOG_BEFORE_METHOD_CALL;
		validateLogBeforeMethodCall ( defaultLogBeforeMethodCall );
		defaultLogAfterMethodCall = loggingClassName + LOG_AFTER_METHOD_CALL;
		validateLogAfterMethodCall ( defaultLogAfterMethodCall );
		
		debugHome = properties.getProperty ( "debug.home" );
		if ( debugHome == null ) { debugHome = "."; }
		// Both '/' and '\\' are accepted as an existing trailing separator. Without either, '/' is
		// appended.
		if ( ! debugHome.endsWith ( "/" ) && ! debugHome.endsWith ( "\\" ) ) { 
			debugHome += "/"; 
		}
		debug = PropertiesUtil.isTrue ( properties.getProperty ( "debug" ) );
		String classList = properties.getProperty("classes");

		// if no classes were specified in the properties, just return

		if ( classList == null ) { return; }
		
		StringTokenizer tok = new StringTokenizer ( classList, ",");
		while ( tok.hasMoreElements() ) {
			String className = (String)tok.nextElement();
			// A token in "classes" that has no "<token>.class" entry is silently skipped.
			String classEntry = properties.getProperty ( className + ".class" );
			if ( classEntry == null ) { continue; }

			String methods = properties.getProperty(className+".methods");
			if ( methods == null ) {
				methods = LIST_ALL;
			}
			MethodTimerClass mtc = new MethodTimerClass();
			// Entries are keyed by the value of "<token>.class", not by the token itself.
			// modifyLoadedClass looks them up by the real dotted class name.
			mtc.className = classEntry;
			mtc.methodList = new FilterList ( methods );

			String calls = properties.getProperty(className+".calls");
			if ( calls != null ) {
				mtc.calls = new FilterList ( calls );
			}
			mtc.methodOverrides = new Hashtable();
			mtc.subclasses = PropertiesUtil.isTrue ( 
				properties.getProperty(className+".subclasses")
			);
			StringTokenizer methodTok = new StringTokenizer ( methods, "," );
			while ( methodTok.hasMoreElements() ) {
				String methodName = (String)methodTok.nextElement();
				// Per-method call filters are read only for method names listed literally in
				// "<token>.methods". With the default "*", the key "<token>.*.calls" is the only
				// one consulted.
				String methodKey = className+"."+methodName+".calls";
				String callClassKey = properties.getProperty ( methodKey );
				if ( callClassKey != null ) {
					MethodTimerClassMethod mtcm = new MethodTimerClassMethod();
					mtcm.methodName = methodName;
					mtcm.calls = new FilterList ( callClassKey );
					mtc.methodOverrides.put ( mtcm.methodName, mtcm );
				}
			}
			// A later token that maps to the same class replaces the earlier entry.
			classes.put (mtc.className, mtc );
		}
	}

	/**
	* Update the methods for the method logging.
	* 
	* @param className The fully qualifed name of the class to update.
	* @param rawClass The parsed class to modify.
	* @param requestedKeyName The key used to match the class names in the properties.
	* @param mtc The information from the properties about how this class is configured.
	* @exception IOException Thrown when there are problems reading the class bytes.
	*/
	protected void updateMethods ( String className, RawClass rawClass, String requestedKeyName, MethodTimerClass mtc ) throws IOException {

		Vector methodList = rawClass.getMethods();
		
		// split each logging method into its class name and method name

		short timeStampCall = -1;

		short logEnterCall = -1;
		String logEnterMethod = defaultLogEnterMethod;
		
		// The configured name is split at the last dot. "a.b.Log.logEnterMethod" becomes class
		// "a/b/Log", in class file form, and method "logEnterMethod".
		int fpos = logEnterMethod.lastIndexOf(".");
		String enterClassName = logEnterMethod.substring(0,fpos).replace ('.','/');
		String enterMethodName = logEnterMethod.substring(fpos+1);

		short logExitCall = -1;
		String logExitMethod = defaultLogExitMethod;
		fpos = logExitMethod.lastIndexOf(".");
		String exitClassName = logExitMethod.substring(0,fpos).replace ('.','/');
		String exitMethodName = logExitMethod.substring(fpos+1);

		short logBeforeMethodCallIndex = -1;
		String logBeforeMethodCall = defaultLogBeforeMethodCall;
		fpos = logBeforeMethodCall.lastIndexOf(".");
		String beforeClassName = logBeforeMethodCall.substring(0,fpos).replace ('.','/');
		String beforeMethodName = logBeforeMethodCall.substring(fpos+1);

		short logAfterMethodCallIndex = -1;
		String logAfterMethodCall = defaultLogAfterMethodCall;
		fpos = logAfterMethodCall.lastIndexOf(".");
		String afterClassName = logAfterMethodCall.substring(0,fpos).replace ('.','/');
		String afterMethodName = logAfterMethodCall.substring(fpos+1);

		short objectHashCodeRef = -1;
		short classNameRef = -1;
		
		// Now for each method

		FilterList methodFilter = mtc.methodList;
		
		for ( int i=0; i < methodList.size(); ++i ) {

			ClassMethod classMethod = (ClassMethod)methodList.elementAt(i);
			short flags = classMethod.getAccessFlags();

			// skip abstract and native methods, and static ones, which have no this for the
			// inserted hashCode call
			if ( (flags & 0x400 /* abstract */) > 0 ||
				 (flags & 0x100 /* native */) > 0 ||
				 (flags & 0x8 /* static */) > 0 ) {
				continue;
			}
			
			// skip methods not on filter list
			
			String methodName = classMethod.getName();
			if ( methodFilter != null  && ! methodFilter.isMatch ( methodName ) ) {
				continue;
			}
			
			FilterList filter = mtc.calls;
			// Per-method call filters override the class-wide one and are keyed by name only, so
			// all overloads of a method share the same filter.
			MethodTimerClassMethod methodInfo = (MethodTimerClassMethod)mtc.methodOverrides.get (methodName);
			if ( methodInfo != null ) {
				filter = methodInfo.calls;
			}
			String methodType = classMethod.getType();

			// skip constructors and static initializers
			
			if ( methodName.startsWith("<" ) ) {
				// Constructors and static initializers are left alone. In a constructor, aload_0
				// refers to an uninitialized object until the super constructor has run, so the
				// inserted hashCode call could not be placed at the start.
				continue;
			}

			// Methods without a Code attribute have no instructions to modify.
			ClassMethodAttribute cmAttribute = classMethod.getCodeAttribute();
			if ( cmAttribute == null ) {
				continue;
			}

			ClassMethodCode code = (ClassMethodCode)cmAttribute.getAttribute();

			// only create the RawClass constants if the method will be altered.  This
			// avoids creating unused constants if all of the class' methods are excluded.
			
			if ( timeStampCall == -1 ) {
				// create and save the reference index for the "timeStamp" reference
				timeStampCall =
					rawClass.addConstantPoolMethodref (
						"java/lang/System",
						"currentTimeMillis",
						"()J"
					);
			}
			// Each descriptor here must agree with the parameter list that the matching
			// validateLog* method checks through reflection. If one is changed without the other,
			// the instrumented class links to a method that does not exist.
			if ( logEnterCall == -1 ) {
				logEnterCall = 
					rawClass.addConstantPoolMethodref (
						enterClassName,
						enterMethodName,
						"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V" 
					);
			}
			if ( logExitCall == -1 ) {
				logExitCall = 
					rawClass.addConstantPoolMethodref (
						exitClassName,
						exitMethodName,
						"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;J)V" 
					);
			}
			if ( logBeforeMethodCallIndex == -1 ) {
				logBeforeMethodCallIndex = 
					rawClass.addConstantPoolMethodref (
						beforeClassName,
						beforeMethodName,
						"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V" 
					);
			}
			if ( logAfterMethodCallIndex == -1 ) {
				logAfterMethodCallIndex = 
					rawClass.addConstantPoolMethodref (
						afterClassName,
						afterMethodName,
						"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IJ)V"
					);
			}
			if ( objectHashCodeRef == -1 ) {
				objectHashCodeRef =
					rawClass.addConstantPoolMethodref (
						"java/lang/Object",
						"hashCode",
						"()I"
					);
			}
			// These constant pool entries are created once per class and only when a first method
			// is actually instrumented. -1 marks "not yet added".
			if ( classNameRef == -1 ) {
				classNameRef = rawClass.addConstantPoolString ( className );
			}

			// Method name and type strings are added for every instrumented method, because each
			// method logs its own values.
			short methodNameRef = rawClass.addConstantPoolString ( methodName );
			short methodTypeRef = rawClass.addConstantPoolString ( methodType );
			
			// make space on the stack for the parms
			
			short newMaxStack = (short)(code.getMaxStack() + 10);
			short maxLocals = code.getMaxLocals();
			Vector instructions = code.getInstructions();

			// two new long locals past the existing ones: the method start time
			// and the call start time
			
			short startTimeLocalVar = maxLocals;
			// Each long takes two local slots, so both timers sit just past the method's own
			// locals. For example, with maxLocals 3 the method start time uses slots 3–4, the call
			// start time uses slots 5–6, and maxLocals becomes 7. The new slots never overlap
			// variables the method already uses.
			maxLocals+=2;
			short callTimeLocalVar = maxLocals;
			maxLocals+=2;
			// The nested insert calls run innermost first. Each one returns the index just past
			// what it inserted, so the emitted order is: class name, this, hashCode, method name,
			// method type, logEnter, currentTimeMillis, lstore. The entry call's argument order
			// must match its descriptor and the signature checked by validateLogEnterMethod.
			int idx = 0;
			
			// log the method entry, then store the start time
			
			idx=insertlstore (	// store the start time
				code,
				startTimeLocalVar,
				insertStaticMethodCall ( // get the start time
					code,
					timeStampCall,
					insertStaticMethodCall ( // enter call with class name, hashCode, method name, method type
						code,
						logEnterCall, 
						insertldc_w (
							code,
							methodTypeRef, 
							insertldc_w ( 
								code, 
								methodNameRef,
								insertVirtualMethodCall( // get this() call hashcode
									code,
									objectHashCodeRef,
									insertloadthis( // this()
										code, 
										insertldc_w ( // class name of the containing class
											code,
											classNameRef,
											idx
										)
									)
								)
							)
						)
					)
				)
			);

			// now wrap each INVOKE found with the before and after notifications
			
			for ( int ins=idx; ins < instructions.size(); ++ins ) {
				// The scan starts at idx, which is past the entry prologue. That prologue contains
				// its own invokes (hashCode, logEnter, currentTimeMillis), and they must not be
				// wrapped as if they were the method's own calls.
				Instruction inst = (Instruction)instructions.elementAt(ins);
				inst.getOpcodeValue();
				if ( inst.isInvoke() ) {
					InstructionInterface intf = inst.getInstruction();
					if ( intf instanceof IndexInstruction ) {
						
						// look up the constant referenced by the invoke
						
						ConstantInterface ref = rawClass.getConstantEntry ( ((IndexInstruction)intf).getIndexValue() );
						if ( ref instanceof ConstantMethodref ) {

							// get the actual class name, method, and method type fully qualified

							String methodCallClassName = getClassName (
								rawClass, 
								(ConstantMethodref)ref
							);
							String callMethodName = getMethodName ( 
								rawClass,
								(ConstantMethodref)ref
							);
							String callMethodType = getMethodType ( 
								rawClass,
								(ConstantMethodref)ref
							);
							// Any invoke whose constant entries do not resolve to class, name and
							// type strings is left unwrapped.
							if ( methodCallClassName == null || callMethodName == null || callMethodType == null )  { continue; }
							methodCallClassName = methodCallClassName.replace('/','.');
							// Class file names use '/', while the filter lists and the logged
							// names use dotted form, for example "java.io.PrintStream.println".
							if ( ! isValid (methodCallClassName+"."+callMethodName,filter) ) { 
								continue; 
							}

							rawClass.getCallStackSize(callMethodType);
							short methodCallClassNameRef = rawClass.addConstantPoolString ( methodCallClassName );
							short callMethodNameRef = rawClass.addConstantPoolString ( callMethodName );
							short callMethodTypeRef = rawClass.addConstantPoolString ( callMethodType );

							// The line number is pushed with sipush, which holds only
							// -32768..32767. A line above 32767 arrives as a wrapped negative
							// value, for example 40000 becomes -25536.
							int instructionOffset = code.getLineNumber (inst.getInstruction());
							
							// Before-call code goes in front of the original invoke:
							// logBeforeMethodCall, then the call start time stored in
							// callTimeLocalVar. After-call code goes behind the invoke: it
							// computes end minus start, for example 1500 - 1200 = 300 ms, writes
							// that into the same slot, then pushes it last for logAfterMethodCall.
							// ins is then moved past the inserted after-call code so none of the
							// inserted invokes is visited again.
							idx=insertlstore (	// store the call start time
								code,
								callTimeLocalVar,
								insertStaticMethodCall ( // get the call start time
									code,
									timeStampCall,
									insertStaticMethodCall ( // before call notification
										code,
										logBeforeMethodCallIndex,
										insertsipush (
											code,
											instructionOffset,
											insertldc_w (
												code,
												callMethodTypeRef, 
												insertldc_w ( 
													code, 
													callMethodNameRef, 
													insertldc_w (
														code,
														methodCallClassNameRef,
														insertldc_w (
															code,
															methodTypeRef, 
															insertldc_w ( 
																code, 
																methodNameRef,
																insertVirtualMethodCall( // get this() call hashcode
																	code,
																	objectHashCodeRef,
																	insertloadthis( // this()
																		code, 
																		insertldc_w ( // class name of the containing class
																			code,
																			classNameRef,
																			ins
																		)
																	)
																)
															)
														)
													)
												)
											)
										)
									)
								)
							);

							// step past the original invoke instruction
							idx++;
							
							// notify after the call with the elapsed time
							ins = insertStaticMethodCall ( // after call notification
								code,
								logAfterMethodCallIndex,
								insertlload ( // push the elapsed time
									code,
									callTimeLocalVar,
									insertsipush (
										code,
										instructionOffset,
										insertldc_w (
											code,
											callMethodTypeRef, 
											insertldc_w ( 
												code, 
												callMethodNameRef, 
												insertldc_w (
													code,
													methodCallClassNameRef,
													insertldc_w (
														code,
														methodTypeRef, 
														insertldc_w ( 
															code, 
															methodNameRef,
															insertVirtualMethodCall( // get this() call hashcode
																code,
																objectHashCodeRef,
																insertloadthis( // this()
																	code, 
																	insertldc_w ( // class name of the containing class
																		code,
																		classNameRef,
																		insertlstore ( // save the duration
																			code,
																			callTimeLocalVar,
																			insertlsub ( // subtract elapsedTime = endTime - startTime
																				code,
																				insertlload ( // look up the stored time
																					code,
																					callTimeLocalVar,
																					insertStaticMethodCall ( // get the end time
																						code,
																						timeStampCall, 
																						idx
																					) 
																				)
																			)
																		)
																	)
																)
															)
														)
													)
												)
											)
										)
									)
								)
							);
							// ins is the next original instruction, which the loop's ++ins
							// would step over
							ins--;
						}
					}
				}
			}

			// next insert the exit notification before the final return
			
			idx = getReturnInsertionIndex (instructions);
			// getReturnInsertionIndex gives -1 when the last instruction is not a return, and then
			// no exit notification or exit time is produced. Only the final instruction is
			// examined, so return instructions earlier in the method are not preceded by exit
			// logging.
			if ( idx > 0 ) {
				// This flag is switched on only while the exit code is inserted in front of the
				// final return, and it is reset right after. The call-wrapping insertions for the
				// next method therefore run with it off.
				code.setBranchAdjustmentExcludesReturn (true);
				// The exit sequence mirrors the after-call one but uses startTimeLocalVar. The
				// elapsed time overwrites the stored start time in that slot before it is pushed
				// as the last, long argument.
				insertStaticMethodCall ( // exit notification
					code,
					logExitCall,
					insertlload ( // push the elapsed time
						code,
						startTimeLocalVar,
						insertldc_w (
							code,
							methodTypeRef, 
							insertldc_w ( 
								code, 
								methodNameRef, 
								insertVirtualMethodCall( // get this() call hashcode
									code,
									objectHashCodeRef,
									insertloadthis( // this()
										code, 
										insertldc_w ( // class name of the containing class
											code,
											classNameRef,
											insertlstore ( // save the duration
												code,
												startTimeLocalVar,
												insertlsub ( // subtract elapsedTime = endTime - startTime
													code,
													insertlload ( // look up the stored time
														code,
														startTimeLocalVar,
														insertStaticMethodCall ( // get the end time system call
															code,
															timeStampCall,
															idx
														)
													)
												)
											)
										)
									)
								)
							)
						)
					)
				);
				code.setBranchAdjustmentExcludesReturn (false);
			}
			// Both limits are written back only after every insertion for this method, so they
			// reflect the two added long locals.
			code.setMaxLocals (maxLocals);
			// The extra 10 stack slots cover the largest inserted sequence, the after-call
			// arguments. Those are seven references or ints plus one int line number and a
			// two-slot long elapsed time, for 10 in all. Any new pushed argument must raise this
			// figure.
			code.setMaxStack (newMaxStack);
		}
	}

	/**
	* Validate an "after method call" logging method reference.
	* @param className Fully qualified name of the logging method.
	* @exception IOException Thrown if the method does not exist, is not public,
	* is not static, or does not have the required parameter profile.
	*/
	protected void validateLogAfterMethodCall ( String className ) throws IOException {
		
		int fpos = className.lastIndexOf(".");
		// The name needs at least one dot, so that it splits into a class and a method.
		if ( fpos == -1 ) {
			throw new IOException ( 
				RB.getString ( this, "MethodTimer.InvalidLogAfter", className )
			);
		}
		String methodName = className.substring(fpos+1);
		String name = className.substring ( 0, fpos );
	
		RuntimeException rte =null;
		Class theClass = null;
		try {
			theClass = Class.forName(name);
		} catch ( Exception e ) {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.ErrorLoadingLogAfter", 
					name, 
					e.getMessage() 
				)
			);
		}
		Class[] types = new Class[] { 
			String.class,
			int.class, 
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			int.class,
			long.class
		};
		Method method = null;
		try {
			// getMethod finds only public methods, including inherited ones, with exactly these
			// parameter types. Any lookup failure is reported as "not found".
			method = theClass.getMethod(methodName,types);
		} catch ( Exception e ) {}
		if ( method == null ) {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.LogAfterNotFound", 
					methodName + "(String className, int hashCode, "
					+ "String methodName, String methodType, "
					+ "String callClassName, String callName, "
					+ "String callType, int lineNo, long elapsedTime)",
					name 
				)
			);
		}
		int mod = method.getModifiers();
		// The instrumented code uses invokestatic, so the logging method must be static as well as
		// public.
		boolean isValid = ( Modifier.isPublic(mod) && Modifier.isStatic(mod) );
		if ( isValid ) {
			
			// save the property key -- properties will be sent to method when loaded
			
			initLogClass(name,theClass);
		} else {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.LogAfterNotStatic", 
					methodName,
					name 
				)
			);
		}
	}
	
	/**
	* Validate an "before method call" logging method reference.
	* @param className Fully qualified name of the logging method.
	* @exception IOException Thrown if the method does not exist, is not public,
	* is not static, or does not have the required parameter profile.
	*/
	protected void validateLogBeforeMethodCall ( String className ) throws IOException {
		
		int fpos = className.lastIndexOf(".");
		if ( fpos == -1 ) {
			throw new IOException ( 
				RB.getString ( this, "MethodTimer.InvalidLogBefore", className )
			);
		}
		String methodName = className.substring(fpos+1);
		String name = className.substring ( 0, fpos );
	
		RuntimeException rte =null;
		Class theClass = null;
		try {
			theClass = Class.forName(name);
		} catch ( Exception e ) {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.ErrorLoadingLogBefore", 
					name, 
					e.getMessage() 
				)
			);
		}
		// These are the after-call parameters without the trailing elapsed time.
		Class[] types = new Class[] { 
			String.class,
			int.class, 
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			int.class
		};
		Method method = null;
		try {
			method = theClass.getMethod(methodName,types);
		} catch ( Exception e ) {}
		if ( method == null ) {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.LogBeforeNotFound", 
					methodName + "(String className, int hashCode, "
					+ "String methodName, String methodType, "
					+ "String callClassName, String callName, "
					+ "String callType, int lineNo)",
					name 
				)
			);
		}
		int mod = method.getModifiers();
		boolean isValid = ( Modifier.isPublic(mod) && Modifier.isStatic(mod) );
		if ( isValid ) {
			
			// save the property key -- properties will be sent to method when loaded
			
			initLogClass(name,theClass);
		} else {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.LogBeforeNotStatic", 
					methodName,
					name 
				)
			);
		}
	}
	
	/**
	* Validate an "enter method" logging method reference.
	* @param className Fully qualified name of the logging method.
	* @exception IOException Thrown if the method does not exist, is not public,
	* is not static, or does not have the required parameter profile.
	*/
	protected void validateLogEnterMethod ( String className ) throws IOException {
		
		int fpos = className.lastIndexOf(".");
		if ( fpos == -1 ) {
			throw new IOException ( 
				RB.getString ( this, "MethodTimer.InvalidLogEnter", className )
			);
		}
		String methodName = className.substring(fpos+1);
		String name = className.substring ( 0, fpos );
	
		RuntimeException rte =null;
		Class theClass = null;
		try {
			theClass = Class.forName(name);
		} catch ( Exception e ) {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.ErrorLoadingLogEnter", 
					name, 
					e.getMessage() 
				)
			);
		}
		// The four parameters match the descriptor used for logEnterCall in updateMethods: String,
		// int, String, String.
		Class[] types = new Class[] { 
			String.class,
			int.class, 
			String.class,
			String.class
		};
		Method method = null;
		try {
			method = theClass.getMethod(methodName,types);
		} catch ( Exception e ) {}
		if ( method == null ) {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.LogEnterNotFound", 
					methodName + "(String className, int hashCode, "
					+ "String methodName, String methodType)",
					name 
				)
			);
		}
		int mod = method.getModifiers();
		boolean isValid = ( Modifier.isPublic(mod) && Modifier.isStatic(mod) );
		if ( isValid ) {
			
			// save the property key -- property will be sent to method when loaded
			
			initLogClass(name,theClass);
		} else {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.LogEnterNotStatic", 
					methodName,
					name 
				)
			);
		}
	}
	
	/**
	* Validate an "exit method" logging method reference.
	* @param className Fully qualified name of the logging method.
	* @exception IOException Thrown if the method does not exist, is not public,
	* is not static, or does not have the required parameter profile.
	*/
	protected void validateLogExitMethod ( String className ) throws IOException {
		
		int fpos = className.lastIndexOf(".");
		if ( fpos == -1 ) {
			throw new IOException ( 
				RB.getString ( this, "MethodTimer.InvalidLogExit", className )
			);
		}
		String methodName = className.substring(fpos+1);
		String name = className.substring ( 0, fpos );
	
		RuntimeException rte =null;
		Class theClass = null;
		try {
			theClass = Class.forName(name);
		} catch ( Exception e ) {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.ErrorLoadingLogExit", 
					name, 
					e.getMessage() 
				)
			);
		}
		// The trailing long is the elapsed time in milliseconds that the exit code pushes.
		Class[] types = new Class[] { 
			String.class,
			int.class, 
			String.class,
			String.class,
			long.class
		};
		Method method = null;
		try {
			method = theClass.getMethod(methodName,types);
		} catch ( Exception e ) {}
		if ( method == null ) {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.LogExitNotFound", 
					methodName + "(String className, int hashCode, "
					+ "String methodName, String methodType, long elapsedTime)",
					name 
				)
			);
		}
		int mod = method.getModifiers();
		boolean isValid = ( Modifier.isPublic(mod) && Modifier.isStatic(mod) );
		if ( isValid ) {
			
			// save the property key -- property will be sent to method when loaded
			
			initLogClass(name,theClass);
		} else {
			throw new IOException ( 
				RB.getString (
					this, 
					"MethodTimer.LogExitNotStatic", 
					methodName,
					name 
				)
			);
		}
	}
}
