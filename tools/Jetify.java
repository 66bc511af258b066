// Build tool: rewrites the support-library references of the AARs named on the command line
// (pairs of input and output files) to androidx, so that caldroid and picasso run on androidx.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Set<FileMapping> mappings = new HashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            mappings.add(new FileMapping(new File(args[i]), new File(args[i + 1])));
        }
        // config, reversed, rewriting the support library, type fallback, ambiguous packages,
        // strip signatures, data binding version
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null).transform2(mappings, true, false);
    }
}
