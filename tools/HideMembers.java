// Build tool: copies classes of android-all without the members that Android hides from apps
// (@hide, absent from the SDK's android.jar), so that the app compiles as it does against the SDK.
// usage: java -cp asm.jar HideMembers.java <android-all.jar> <out-dir> <class/Name.member(desc)>...
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

public class HideMembers {
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> hidden = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            int dot = args[i].lastIndexOf('.', args[i].indexOf('('));
            hidden.computeIfAbsent(args[i].substring(0, dot), k -> new ArrayList<>()).add(args[i].substring(dot + 1));
        }
        try (ZipFile jar = new ZipFile(args[0])) {
            for (Map.Entry<String, List<String>> e : hidden.entrySet()) {
                byte[] bytes;
                try (InputStream in = jar.getInputStream(jar.getEntry(e.getKey() + ".class"))) {
                    bytes = in.readAllBytes();
                }
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM8, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                        return e.getValue().contains(name + desc) ? null : super.visitMethod(access, name, desc, sig, ex);
                    }
                }, 0);
                Path out = Paths.get(args[1], e.getKey() + ".class");
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }
}
