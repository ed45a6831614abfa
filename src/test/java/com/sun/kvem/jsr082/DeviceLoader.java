/*
 * Builds one emulated device as a class loader that defines the project's classes from their class
 * files itself instead of delegating, rewriting each native method on the way. Classes not found
 * as files through the parent, and DeviceLoader itself, come from the parent and are shared by all
 * devices. DeviceNatives is not excluded, so each device has its own copy and the rewritten
 * methods call that copy. create must run first; call and writeSettings then work through classes
 * already initialized for the device.
 */
package com.sun.kvem.jsr082;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * One emulated device for the Bluetooth tests: loads the project's classes anew (so that each
 * device has its own controller, local device and comcon client) and plays the device VM for
 * their native methods, which it binds to {@link DeviceNatives} of the same device. The device's
 * user home is set while the toolkit's paths are worked out, so that devices of one test share
 * their settings and the comcon server's port file, and nothing else.
 */
final class DeviceLoader extends ClassLoader {

    private DeviceLoader() {
        // The parent serves both for delegation and for finding class files as resources.
        super(DeviceLoader.class.getClassLoader());
    }

    /**
     * Creates a device whose user home is userHome.
     */
    static DeviceLoader create(Path userHome) throws Exception {
        DeviceLoader loader = new DeviceLoader();
        String saved = System.getProperty("user.home");
        System.setProperty("user.home", userHome.toString());
        try {
            // forName with true runs the static initializers now, while user.home points at the
            // device's home, so the paths they compute belong to this device.
            Class.forName("com.sun.kvem.environment.ToolkitFiles", true, loader);
            Class.forName("com.sun.kvem.comcon.share.Server", true, loader);
        } finally {
            // Restored in finally so the rest of the VM sees the real home even if initialization
            // fails.
            System.setProperty("user.home", saved);
        }
        return loader;
    }

    /** Calls a public static method of a class of this device. */
    Object call(String className, String method, Object... args) throws Exception {
        // The first public method with a matching name and parameter count is taken; argument
        // types are not compared.
        for (java.lang.reflect.Method m : loadClass(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The method's own exception is rethrown instead of the reflection wrapper, so
                    // callers see what the device code threw.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Locking per name keeps two threads from defining the same class twice, which defineClass
        // would reject.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = getParent().getResource(name.replace('.', '/') + ".class");
                // Only classes found as files on disk are redefined; classes from jars, classes
                // not found, and this loader itself are delegated.
                if (url == null || !"file".equals(url.getProtocol())
                        || name.equals(DeviceLoader.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                byte[] b;
                try (InputStream in = url.openStream()) {
                    b = bindNatives(in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                // Classes defined here resolve their references through this loader, so a device's
                // classes reach only that device's copies.
                c = defineClass(name, b, 0, b.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /**
     * Gives each native method a body that calls DeviceNatives.call(owner, name, args).
     */
    private static byte[] bindNatives(byte[] classFile) {
        ClassReader reader = new ClassReader(classFile);
        // Passing the reader lets unchanged methods be copied as they are; COMPUTE_MAXS fills in
        // stack and local sizes, and no frames are needed since the generated bodies have no
        // branches.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            private String owner;

            public void visit(int version, int access, String name, String signature,
                              String superName, String[] interfaces) {
                // The owner is the internal name with slashes, which is the form
                // DeviceNatives.call receives.
                owner = name;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                if ((access & Opcodes.ACC_NATIVE) == 0) {
                    return super.visitMethod(access, name, desc, signature, exceptions);
                }
                // Clearing ACC_NATIVE is what allows the method to have a body.
                MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc,
                                                     signature, exceptions);
                mv.visitCode();
                // The stack is built as owner, method name and a new Object array sized to the
                // argument count, the three arguments of call.
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(name);
                Type[] args = Type.getArgumentTypes(desc);
                mv.visitLdcInsn(args.length);
                mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
                // Slot 0 holds this for instance methods; long and double take two slots each, so
                // for static (IJ)V the int is at 0, the long at 1 and the next slot would be 3.
                int slot = (access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
                for (int i = 0; i < args.length; i++) {
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitLdcInsn(i);
                    // getOpcode turns ILOAD into the load for the type: ILOAD, LLOAD, FLOAD, DLOAD
                    // or ALOAD.
                    mv.visitVarInsn(args[i].getOpcode(Opcodes.ILOAD), slot);
                    box(mv, args[i]);
                    mv.visitInsn(Opcodes.AASTORE);
                    slot += args[i].getSize();
                }
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    Type.getInternalName(DeviceNatives.class), "call",
                    "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;",
                    false);
                Type ret = Type.getReturnType(desc);
                if (ret.getSort() == Type.VOID) {
                    // call's result is dropped for void methods.
                    mv.visitInsn(Opcodes.POP);
                    mv.visitInsn(Opcodes.RETURN);
                } else if (ret.getSort() <= Type.DOUBLE) {
                    String boxed = boxedName(ret);
                    mv.visitTypeInsn(Opcodes.CHECKCAST, boxed);
                    // For int this is CHECKCAST Integer, intValue and IRETURN; call must return a
                    // box of the matching type, and a null result throws NullPointerException
                    // here.
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, boxed,
                        ret.getClassName() + "Value", "()" + ret.getDescriptor(), false);
                    mv.visitInsn(ret.getOpcode(Opcodes.IRETURN));
                } else {
                    // References and arrays are cast to the declared return type and returned as
                    // they are.
                    mv.visitTypeInsn(Opcodes.CHECKCAST, ret.getInternalName());
                    mv.visitInsn(Opcodes.ARETURN);
                }
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                // A native method has no code to visit, so null is returned; the new body was
                // already written through mv.
                return null;
            }
        }, 0);
        return writer.toByteArray();
    }

    private static void box(MethodVisitor mv, Type t) {
        // Reference arguments are stored unchanged; only primitives are boxed.
        if (t.getSort() <= Type.DOUBLE) {
            String boxed = boxedName(t);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, boxed, "valueOf",
                "(" + t.getDescriptor() + ")L" + boxed + ";", false);
        }
    }

    private static String boxedName(Type t) {
        switch (t.getSort()) {
        case Type.BOOLEAN: return "java/lang/Boolean";
        case Type.CHAR: return "java/lang/Character";
        case Type.BYTE: return "java/lang/Byte";
        case Type.SHORT: return "java/lang/Short";
        case Type.INT: return "java/lang/Integer";
        case Type.FLOAT: return "java/lang/Float";
        case Type.LONG: return "java/lang/Long";
        // The default is reached only by DOUBLE: void is handled before any boxing of returns, and
        // arguments are never void.
        default: return "java/lang/Double";
        }
    }

    /**
     * Writes the device user's emulator settings: the toolkit's, with the changes the user made
     * in the preferences.
     */
    void writeSettings(String changes) throws Exception {
        // Both fields are read through this loader, so they hold the values its own copies
        // computed under the device's home in create.
        String lib = (String) loadClass("com.sun.kvem.environment.ToolkitDirs")
            .getField("LIB").get(null);
        String path = (String) loadClass("com.sun.kvem.environment.ToolkitFiles")
            .getField("EMULATOR_PROPERTIES_PATH").get(null);
        // The toolkit's emulator.properties comes first and the changes after it, so a changed key
        // overrides the toolkit's when java.util.Properties loads the file.
        Files.writeString(Path.of(path),
            Files.readString(Path.of(lib, "emulator.properties")) + "\n" + changes);
    }
}
