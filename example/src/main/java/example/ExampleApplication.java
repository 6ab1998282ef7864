package example;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/** The JAX-RS application; change the path and recompile it into its class directory to see it re-mapped. */
@ApplicationPath("api")
public class ExampleApplication extends Application {
}
