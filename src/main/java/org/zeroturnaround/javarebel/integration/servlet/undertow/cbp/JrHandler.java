package org.zeroturnaround.javarebel.integration.servlet.undertow.cbp;

import io.undertow.server.HttpServerExchange;

/**
 * Added to ServletInitialHandler by ServletInitialHandlerCBP: runs the next handler of the chain.
 */
public interface JrHandler {
  void jrHandle(HttpServerExchange exchange) throws Exception;
}
