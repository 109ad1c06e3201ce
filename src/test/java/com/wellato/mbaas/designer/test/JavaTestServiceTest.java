package com.wellato.mbaas.designer.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.konylabs.middleware.exceptions.ConnectorException;
import com.wellato.mbaas.designer.formom.JavaEndpointForm;
import com.wellato.mbaas.designer.formom.OperationForm;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.sd.entity.EndpointType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class JavaTestServiceTest {

    /** Builds a jar with demo.Greeter in a custom-lib folder and loads the folder as the console does. */
    @BeforeClass
    public static void loadCustomJar() throws Exception {
        File dir = Files.createTempDirectory("customlib").toFile();
        File source = new File(dir, "Greeter.java");
        Files.write(source.toPath(), ("package demo; import java.util.*; public class Greeter {"
                + " public Map<String, Object> greet(Map<String, Object> in) {"
                + " return Collections.<String, Object>singletonMap(\"message\", \"Hello \" + in.get(\"who\")); } }")
                .getBytes("UTF-8"));
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.getPath(), source.getPath());
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "greeter.jar")));
        jar.putNextEntry(new JarEntry("demo/Greeter.class"));
        jar.write(Files.readAllBytes(new File(dir, "demo/Greeter.class").toPath()));
        jar.close();
        new File(dir, "demo/Greeter.class").delete();
        MiddlewareInit.getClassLoader().load(dir.getPath());
    }

    private static JSONObject test(String className) throws Exception {
        JavaEndpointForm endpoint = new JavaEndpointForm();
        endpoint.populate("greetings", EndpointType.Java, null, new JSONObject());
        JSONObject operation = new JSONObject("{'name':'greet','operationconfig':{'className':'" + className + "'},"
                + "'inputs':[{'id':'who','testValue':'World'}],'outputs':[{'id':'message','path':'message'}]}");
        return OperationForm.createOperationForm(endpoint, operation).test(new SessionState());
    }

    @Test
    public void aJavaOperationRunsItsClassFromTheCustomJar() throws Exception {
        assertEquals("{\"message\":\"Hello World\"}", test("demo.Greeter").getString("result"));
    }

    @Test
    public void aClassThatIsInNoJarIsReportedWithTheClassLoadingCode() throws Exception {
        try {
            test("demo.Missing");
            fail();
        } catch (ConnectorException e) {
            assertEquals("8018", e.getErrorCode());
        }
    }
}
