package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {

    @Test
    public void thePayloadHoldsEachPropertyGroup() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<JSONObject> payloads = new ArrayList<>();
        DataCollector collector = new DataCollector(activity, new HandleDataCallback() {
            @Override
            public void handleData(JSONObject all) {
                payloads.add(all);
            }
        });

        // the GL thread reports the GPU once the surface exists
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("glGetString")) {
                    return (Integer) args[0] == GL10.GL_VENDOR ? "StandIn Vendor" : "StandIn Renderer";
                }
                return null;
            }
        });
        collector.collectStats(new GpuProperties(gl));

        assertEquals(1, payloads.size());
        JSONObject data = payloads.get(0).getJSONObject(DataCollector.DATA);
        for (String group : new String[]{"build", "buildVersion", "web", "cpu", "gpu", "memory", "display", "telephony", "storage", "sensors"}) {
            assertTrue(group, data.has(group));
        }
        assertEquals("StandIn Renderer", data.getJSONObject("gpu").getString("renderer"));
        assertTrue(data.getJSONObject("build").has("supportedAbis"));
        assertTrue(data.getJSONObject("display").getInt("widthPixels") > 0);
        assertEquals("0.1", payloads.get(0).getJSONObject(DataCollector.INFO).getString("version"));
    }

    @Test
    public void strUtilNamesAndValues() {
        assertEquals("supportedAbis", StrUtil.toCamelCase("SUPPORTED_ABIS"));
        assertEquals("model", StrUtil.toCamelCase("MODEL"));
        assertEquals("a,b", StrUtil.asString(new String[]{"a", "b"}));
        assertEquals(null, StrUtil.asString(null));
    }
}
