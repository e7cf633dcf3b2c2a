// Stand-in for the agent's core: loads the plug-in, asks it about each new class loader, calls preinit once, and
// then applies the registered bytecode processors to the classes that load.
package org.zeroturnaround.javarebel.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class AgentRuntime implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getLogger("Agent");

  private final Plugin plugin;
  private final WeakIdentityMap<ClassLoader, Boolean> seenLoaders = new WeakIdentityMap<ClassLoader, Boolean>();
  private final AtomicBoolean dependenciesMet = new AtomicBoolean();
  private volatile boolean preinitDone;
  /** Set while this thread transforms a class: classes loaded meanwhile are left alone. */
  private final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();

  AgentRuntime(Plugin plugin) {
    this.plugin = plugin;
  }

  /** Called by StandInAgent; pluginLoader null means the boot loader. */
  public static void start(Instrumentation inst, String pluginClass, ClassLoader pluginLoader) throws Exception {
    Plugin plugin = (Plugin) Class.forName(pluginClass, true, pluginLoader).newInstance();
    StandInIntegration.INSTANCE.setInstrumentation(inst);
    // load what the transformer needs before it is installed
    AgentRuntime runtime = new AgentRuntime(plugin);
    MiscUtil.identityToString(runtime);
    LoaderResourceSource.class.getName();
    inst.addTransformer(runtime);
    if (log.isEnabled()) {
      log.log("Started with plug-in " + pluginClass + " from " + (pluginLoader == null ? "the boot class path" : MiscUtil.dumpToString(pluginLoader)));
    }
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (internalName == null || redefined != null || busy.get() != null) {
      return null;
    }
    busy.set(Boolean.TRUE);
    try {
      if (loader != null && !dependenciesMet.get()) {
        checkLoader(loader);
      }
      if (!preinitDone) {
        return null;
      }
      String className = internalName.replace('/', '.');
      List<ClassBytecodeProcessor> cbps = StandInIntegration.INSTANCE.getProcessors(className, loader == null);
      if (cbps.isEmpty()) {
        return null;
      }
      if (loader != null && ((StandInConfiguration) ConfigurationFactory.getInstance()).isExcluded(loader)) {
        log.log("Skipped " + className + ": its loader is excluded");
        return null;
      }
      byte[] current = bytes;
      for (ClassBytecodeProcessor cbp : cbps) {
        try {
          byte[] result = cbp.process(loader, className, current);
          if (result != null) {
            current = result;
          }
        }
        catch (Throwable t) {
          log.errorEcho(new RuntimeException("Processor " + cbp.getClass().getName() + " failed on " + className + "; skipped", t));
        }
      }
      if (current != bytes && log.isEnabled()) {
        log.log("Patched " + className + " in " + MiscUtil.dumpToString(loader));
      }
      return current == bytes ? null : current;
    }
    catch (Throwable t) {
      log.errorEcho(t);
      return null;
    }
    finally {
      busy.remove();
    }
  }

  /** Asks the plug-in about a loader not seen before; on the first yes, preinit runs (once). */
  private void checkLoader(ClassLoader loader) {
    synchronized (seenLoaders) {
      if (seenLoaders.containsKey(loader)) {
        return;
      }
      seenLoaders.put(loader, Boolean.TRUE);
    }
    boolean yes = plugin.checkDependencies(loader, new LoaderResourceSource(loader));
    if (log.isEnabled()) {
      log.log("checkDependencies(" + MiscUtil.dumpToString(loader) + ") = " + yes);
    }
    if (yes && dependenciesMet.compareAndSet(false, true)) {
      plugin.preinit();
      preinitDone = true;
      if (log.isEnabled()) {
        log.log("Plug-in " + plugin.getId() + " initialised");
      }
    }
  }
}
