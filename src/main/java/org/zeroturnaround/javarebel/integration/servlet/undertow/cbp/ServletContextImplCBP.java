/*
 * Redirects a servlet context class's getResource, getResourceAsStream, getRealPath and
 * getResourcePaths through static helpers here. process adds the JrServletContextImpl interface.
 * Each patch then copies the original method under a name prefixed with two underscores and
 * replaces the original body with a call to the matching helper, passing the context, the path and
 * the deployment's context path. A helper returns the ServletIntegration answer when the path is
 * marked replaced and either that answer is present or no web resources are registered for the
 * context path; otherwise it calls the saved copy.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow.cbp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.servlet.undertow.JrServletContextImpl;
import org.zeroturnaround.javarebel.integration.servlet.undertow.Log;
import org.zeroturnaround.javarebel.integration.servlet.undertow.UndertowRegistry;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServletContextImplCBP extends JavassistClassBytecodeProcessor {
	public static final Logger logger = LoggerFactory.getLogger("Undertow");
    
	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("java.util.Set");
		cp.importPackage("java.io.InputStream");
		cp.importPackage("java.net.URL");
		// The helpers cast the context to this interface to reach the underscore copies, so it
		// must be added for those casts to succeed.
		ctClass.addInterface(cp.get(JrServletContextImpl.class.getName()));
		
		patchGetResource(ctClass);
		patchGetResourceAsStream(ctClass);
		patchGetRealPath(ctClass);
		patchGetResourcePaths(ctClass);
	}
	
	private void patchGetResource(CtClass ctClass) throws CannotCompileException, NotFoundException {
		CtMethod m = ctClass.getDeclaredMethod("getResource");
		// The copy keeps the original body, so __getResource still behaves as the unpatched
		// method; it has to exist before setBody below overwrites getResource.
		CtMethod renamed = CtNewMethod.copy(m, "__" + m.getName(), ctClass, null);
		ctClass.addMethod(renamed);
		// $0 is the context and $1 the path. The third argument is the deployment's context path.
		m.setBody("{  return " + ServletContextImplCBP.class.getName() + ".getResource($0, $1, deployment.getDeploymentInfo().getContextPath());}");
		// The trace check is made once, when the class is patched: if trace is off then, the
		// return logging is never compiled in. The true flag makes the logging run also when the
		// method exits by an exception.
		if(Log.logger.isTraceEnabled()){
			m.insertAfter("LoggerFactory.getLogger(\"Undertow\").trace(\"returning {}\", $_);", true);
		}
	}
	
	public static URL getResource (ServletContext context, String path, String contextPath) throws MalformedURLException{
		if (context instanceof RebelServletContext){
			logger.trace("getResource serving {}", path);

			ServletIntegration servletInt = ServletIntegrationFactory.getInstance();
			
			RebelServletContext rebelContext = (RebelServletContext) context;
			// Example: a replaced path whose integration URL is non-null returns that URL at once.
			// If the URL is null and the registry holds no web resources (null or empty list) for
			// contextPath, null is returned. If it holds some, the lookup falls through to the
			// original method.
			if(servletInt.isResourceReplaced(rebelContext, path)){
				URL url = servletInt.getResource(rebelContext, path);
				List<URL> webResources = null;
				if(url == null){
					webResources = UndertowRegistry.getWebResources(contextPath);
				}
				if(webResources == null || webResources.isEmpty()){
					return url;					
				}
			}
		}

		// Reached for non-Rebel contexts, unreplaced paths, or a null result with registered web
		// resources; calls the copy of the original method.
		return ((JrServletContextImpl)context).__getResource(path);
	}
	
	private void patchGetResourceAsStream(CtClass ctClass) throws CannotCompileException, NotFoundException {
		CtMethod m = ctClass.getDeclaredMethod("getResourceAsStream");
		CtMethod renamed = CtNewMethod.copy(m, "__" + m.getName(), ctClass, null);
		ctClass.addMethod(renamed);
		m.setBody("{  return " + ServletContextImplCBP.class.getName() + ".getResourceAsStream($0, $1, deployment.getDeploymentInfo().getContextPath());}");
	}
	
	public static InputStream getResourceAsStream (ServletContext context, String path, String contextPath){
		if (context instanceof RebelServletContext){
			logger.trace("getResourceAsStream serving {}", path);

			ServletIntegration servletInt = ServletIntegrationFactory.getInstance();
			
			RebelServletContext rebelContext = (RebelServletContext) context;
			if(servletInt.isResourceReplaced(rebelContext, path)){
				InputStream is = servletInt.getResourceAsStream(rebelContext, path);
				List<URL> webResources = null;
				// Same rule as getResource: a null stream falls back only when web resources are
				// registered for this context path.
				if(is == null){
					webResources = UndertowRegistry.getWebResources(contextPath);
				}
				if(webResources == null || webResources.isEmpty()){
					return is;					
				}
			}
		}

		return ((JrServletContextImpl)context).__getResourceAsStream(path);
	}
	
	private void patchGetResourcePaths(CtClass ctClass) throws CannotCompileException, NotFoundException {
		CtMethod m = ctClass.getDeclaredMethod("getResourcePaths");
		CtMethod renamed = CtNewMethod.copy(m, "__" + m.getName(), ctClass, null);
		ctClass.addMethod(renamed);
		m.setBody("{  return " + ServletContextImplCBP.class.getName() + ".getResourcePaths($0, $1, deployment.getDeploymentInfo().getContextPath());}");
	}
	
	@SuppressWarnings("unchecked")
	public static Set<String> getResourcePaths (ServletContext context, String path, String contextPath){
		if (context instanceof RebelServletContext){
			logger.trace("getResourcePaths serving {}", path);
			
			RebelServletContext rebelContext = (RebelServletContext) context;
			
			ServletIntegration servletInt = ServletIntegrationFactory.getInstance();
			if(servletInt.isResourceReplaced(rebelContext, path)){
				Set<String> resources = servletInt.getResourcePaths(rebelContext, path);
				List<URL> webResources = null;
				// Here an empty set counts as missing too. An empty result falls back to the
				// original listing when web resources are registered, and is returned as is when
				// none are.
				if(resources == null || resources.isEmpty()){
					webResources = UndertowRegistry.getWebResources(contextPath);
				}
				if(webResources == null || webResources.isEmpty()){
					return resources;					
				}
			}
		}
		return ((JrServletContextImpl)context).__getResourcePaths(path);
	}
	
	private void patchGetRealPath(CtClass ctClass) throws CannotCompileException, NotFoundException {
		CtMethod m = ctClass.getDeclaredMethod("getRealPath");
		CtMethod renamed = CtNewMethod.copy(m, "__" + m.getName(), ctClass, null);
		ctClass.addMethod(renamed);
		m.setBody("{  return " + ServletContextImplCBP.class.getName() + ".getRealPath($0, $1, deployment.getDeploymentInfo().getContextPath());}");
		if(Log.logger.isTraceEnabled()){
			m.insertAfter("LoggerFactory.getLogger(\"Undertow\").trace(\"returning {}\", $_);", true);
		}
	}
	public static String getRealPath (ServletContext context, String path, String contextPath){
		if (context instanceof RebelServletContext){
			logger.trace("getRealPath serving {}", path);

			ServletIntegration servletInt = ServletIntegrationFactory.getInstance();
			
			RebelServletContext rebelContext = (RebelServletContext) context;
			if(servletInt.isResourceReplaced(rebelContext, path)){
				String realpath = servletInt.getRealPath(rebelContext, path);
				List<URL> webResources = null;
				// A null real path is returned as null unless web resources exist for the context
				// path, in which case the original lookup answers.
				if(realpath == null){
					webResources = UndertowRegistry.getWebResources(contextPath);
				}
				if(webResources == null || webResources.isEmpty()){
					return realpath;					
				}
			}
		}

		return ((JrServletContextImpl)context).__getRealPath(path);
	}
	
}
