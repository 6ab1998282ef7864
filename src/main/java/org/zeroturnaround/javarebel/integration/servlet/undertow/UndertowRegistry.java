package org.zeroturnaround.javarebel.integration.servlet.undertow;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class UndertowRegistry {

  private static final Logger logger = LoggerFactory.getLogger("Undertow");

  private static final Map<String, ArrayList<URL>> metaMap =
      new HashMap<String, ArrayList<URL>>();

  private static final Map<String, WeakReference<RebelServletContext>> contextMap =
      new HashMap<String, WeakReference<RebelServletContext>>();

  private static final Map<String, WeakReference<Object>> managerMap =
      new HashMap<String, WeakReference<Object>>();

  /**
   * Adds an additional web resource for the given id.
   */
  public synchronized static void addWebResource(String id, URL url) {
    logger.trace("Storing meta resource: '{}' '{}'", id, url);

    id = normalizeKey(id);

    getMetaList(id).add(url);
  }

  /**
   * Container instances register this context with the id they pass to
   * the unregisterContext method.
   */
  public synchronized static void registerContext(RebelServletContext context, String id) {
    logger.trace("Storing context: '" + context + "' '" + id + "'");

    id = normalizeKey(id);

    WeakReference<RebelServletContext> contextReference = contextMap.get(id);
    // A context whose weak reference still resolves is never replaced. Once it has been
    // garbage-collected, a new context may take the id.
    if (contextReference != null && contextReference.get() != null) {
      logger.warn("ContextMap already contains id =  '{}' Tried to replace '{}' with '{}' ", new Object[]{id, MiscUtil.identityToString(contextReference.get()), MiscUtil.identityToString(context)});
      return;
    }
    contextMap.put(id, new WeakReference<RebelServletContext>(context));

    // bind the context to an object that asked for it before it was registered
    WeakReference<Object> managerReference = managerMap.get(id);
    if (managerReference != null) {
      Object ob = managerReference.get();
      if (ob != null) {
        try {
          final Class<?> cl = ob.getClass();
          // getDeclaredField only looks at the object's own class, so the field must be declared
          // there and not inherited. On failure the error is logged and the manager stays queued.
          final Field f = cl.getDeclaredField("_jrContext");
          f.setAccessible(true);
          f.set(ob, new WeakReference<>(context));
          logger.info("{} binded to {}", MiscUtil.identityToString(ob), MiscUtil.identityToString(context));
          // The manager stays remembered, so that unregisterContext clears its field.
        } catch (Exception e) {
          logger.error(e);
        }
      }
    }
    
    // Only resources already stored for the id reach the context. URLs added later are kept but
    // not pushed to it.
    registerAdditionalWebResources(context, id);
  }

  /**
   * Container instances unregister this context with the id they used
   * when they registered it.
   */
  public synchronized static void unregisterContext(String id) {
    logger.trace("unstoring context with id: {}", id);

    id = normalizeKey(id);

    contextMap.remove(id);
    // Stored web resources are discarded, so they must be added again before the id is registered
    // anew.
    removeMetaList(id);

    WeakReference<Object> managerReference = managerMap.get(id);
    if (managerReference != null) {
      Object ob = managerReference.get();
      if (ob != null) {
        try {
          // The entry is removed before the reflective clear, so a failure still forgets the
          // manager.
          managerMap.remove(id);
          final Class<?> cl = ob.getClass();
          final Field f = cl.getDeclaredField("_jrContext");
          f.setAccessible(true);
          f.set(ob, null);
        } catch (Exception e) {
          logger.error(e);
        }
      }
    }    
  }

  /**
   * Returns the registered context for the id. If it is not present,
   * the given object is remembered so that the context can be set on it
   * once it gets registered.
   */
  public synchronized static RebelServletContext getContext(String id, Object ob) {
    id = normalizeKey(id);
    
    boolean gotContext = false;
    try {
      WeakReference<RebelServletContext> contextReference = contextMap.get(id);
      if (contextReference != null) {
        RebelServletContext context = contextReference.get();
        if (context == null) return null;
        
        gotContext = true; 
        return context;
      }
      return null;
    } catch (Exception e) {      
      return null;
    } finally {
      // This also runs when the reference was cleared. Each id keeps one waiting manager, and a
      // later caller replaces an earlier one.
      if (gotContext) {
        // context present, no need to keep manager
      } else {
        // store manager, we'll bind it later when context comes
        managerMap.put(id, new WeakReference<>(ob));
      }
    }
  }
  
  /**
   * Get additional web resources for the given id.
   */
  public synchronized static List<URL> getWebResources(String id) {
    id = normalizeKey(id);

    // This stores an empty list for unknown ids. The view is read-only but shows later additions.
    return Collections.unmodifiableList(getMetaList(id));
  }

  private synchronized static void registerAdditionalWebResources(RebelServletContext sc, String key) {
    logger.trace("Registering additional web resources for : '{}' and servlet '{}'", key, sc);
    List<URL> webResources = getWebResources(key);

    if (webResources.isEmpty())
      logger.trace("No additional web resources present");

    for (URL url : webResources) {
      ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, url);
    }
  }

  private synchronized static void removeMetaList(String id) {
    metaMap.remove(id);
  }

  private synchronized static ArrayList<URL> getMetaList(String id) {
    ArrayList<URL> list = metaMap.get(id);
    if (list == null) {
      list = new ArrayList<URL>();
      metaMap.put(id, list);
    }
    return list;
  }

  /**
   * Keys "app" and "/app" map to the same entry. A null key throws NullPointerException, so every
   * public method rejects a null id.
   */
  private static String normalizeKey(String key) {
    if (key.startsWith("/")) {
      return key;
    }
    else {
      return "/" + key;
    }
  }
}
