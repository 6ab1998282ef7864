/*
 * Rewrites the deployment manager class so deploy registers servlet contexts and undeploy
 * unregisters them, with RESTEasy watchers notified around both. The injected source strings call
 * back into the public static methods here. Those methods act only on RebelServletContext
 * instances and keep ServletIntegrationFactory and UndertowRegistry in step, keyed by context
 * path.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow.cbp;

import javax.servlet.ServletContext;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.servlet.undertow.Log;
import org.zeroturnaround.javarebel.integration.servlet.undertow.UndertowRegistry;
import org.zeroturnaround.javarebel.integration.servlet.undertow.helpers.ResteasyWatcher;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeploymentManagerImplCBP
  extends JavassistClassBytecodeProcessor
{
  public static final String LOGGER = "LoggerFactory.getLogger(\"Undertow\")";
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    // Lets the injected text use names such as List, Collections, ArrayList and LoggerFactory
    // without package prefixes.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.as.web.common");
    
    CtMethod deployMethod = ctClass.getDeclaredMethod("deploy");
    registerServletContext(cp, deployMethod);
    
    CtMethod undeployMethod = ctClass.getDeclaredMethod("undeploy");
    unregisterServletContext(cp, undeployMethod);
    
    addResteasyHooks(ctClass);
  }
  
  private void addResteasyHooks(CtClass ctClass)
    throws CannotCompileException, NotFoundException
  {
    // One list per manager instance, shared by the deploy and undeploy hooks; the synchronized
    // wrapper serializes access from concurrent calls.
    CtField f = CtField.make("final List jrResteasyWatchers = Collections.synchronizedList(new ArrayList());", ctClass);
    ctClass.addField(f);
    
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    // insertAfter runs only when deploy returns normally, whereas onUndeploy is placed before any
    // of undeploy's original code.
    deploy.insertAfter(ResteasyWatcher.class.getName() + ".onDeploy(deployment, jrResteasyWatchers);");
    
    CtMethod undeploy = ctClass.getDeclaredMethod("undeploy");
    undeploy.insertBefore(ResteasyWatcher.class.getName() + ".onUndeploy(deployment, jrResteasyWatchers);");
  }
  
  private void registerServletContext(ClassPool cp, CtMethod method)
    throws CannotCompileException
  {
    method.instrument(new ExprEditor()
    {
      public void edit(MethodCall m)
        throws CannotCompileException
      {
        if ("setServletContext".equals(m.getMethodName())) {
          // Each setServletContext call in deploy becomes a block that first registers
          // servletContext, then makes the original call with its original arguments through
          // $proceed($$).
          m.replace("{" + DeploymentManagerImplCBP.class.getName() + ".registerServletContext(servletContext);  $proceed($$);}");
        }
      }
    });
  }
  
  public static void registerServletContext(ServletContext sc)
  {
    Log.logger.trace("Preparing to register context: '{}'", sc.toString());
    // Other context types are skipped without logging; a Rebel context goes to the integration and
    // to the registry under its own context path.
    if (sc instanceof RebelServletContext)
    {
      RebelServletContext rsc = (RebelServletContext)sc;
      ServletIntegrationFactory.getInstance().registerServletContext(rsc);
      UndertowRegistry.registerContext(rsc, sc.getContextPath());
    }
  }
  
  private void unregisterServletContext(ClassPool cp, CtMethod method)
    throws CannotCompileException
  {
    // The prepended code declares its own servletContext local from deployment and reads the path
    // from the deployment info, so unregistering happens before the original undeploy body runs.
    method.insertBefore("io.undertow.servlet.spec.ServletContextImpl servletContext = deployment.getServletContext();" +
      DeploymentManagerImplCBP.class.getName() + ".unregisterServletContext(servletContext, servletContext.getDeployment().getDeploymentInfo().getContextPath());");
  }
  
  public static void unregisterServletContext(ServletContext sc, String contextPath)
  {
    if (sc instanceof RebelServletContext)
    {
      RebelServletContext rsc = (RebelServletContext)sc;
      ServletIntegrationFactory.getInstance().unregisterServletContext(rsc);
      
      // The registry entry is removed by the path passed in, not by asking the context.
      UndertowRegistry.unregisterContext(contextPath);
    }
  }
}
