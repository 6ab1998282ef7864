/*
 * Answers GET on hello, under the application's path, with fixed text.
 */
package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("hello")
public class HelloResource {
  @GET
  @Produces("text/plain")
  public String hello() {
    return "hello from RESTEasy";
  }
}
