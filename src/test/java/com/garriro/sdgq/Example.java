package com.garriro.sdgq;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the uni-app host's part on Robolectric's Android. It creates the plug-ins that the
 * app's dcloud_uniplugins.json registers, then runs a calls file (-Dcalls=FILE), a line each:
 * "NAME METHOD JSONARRAY" calls a page-callable method (or NAME addEvent ["TYPE"] listens to a
 * component's event, removeEvent stops), "wait MS" lets time pass, "#" is a comment.
 * Run: mvn -q test -Dtest=Example -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /** What the host printed: callback answers "NAME.METHOD -> JSON" and events "NAME event TYPE JSON". */
  public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
  /**
   * Keeps registration order. A later plug-in with the same name replaces the earlier one.
   */
  public final Map<String, Object> plugins = new LinkedHashMap<>();
  private boolean echo;

  private void print(String line) {
    printed.add(line);
    if (echo) {
      System.out.println(line);
    }
  }

  /** Creates each registered plug-in as the host does, on a device with its SD card mounted. */
  public void load() throws Exception {
    // Plug-ins that check the SD card see it mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Context context = RuntimeEnvironment.getApplication();
    // Events are printed instead of reaching a page. Tests match lines such as "SVGAView event
    // statechange", so elementRef has to come out as the plug-in name.
    WXSDKInstance instance = new WXSDKInstance(context) {
      @Override
      public void fireEvent(String elementRef, String type, Map<String, Object> data) {
        print(elementRef + " event " + type + " " + JSON.toJSONString(data));
      }
    };
    JSONObject registration;
    try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
      registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    for (Object group : registration.getJSONArray("nativePlugins")) {
      for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
        JSONObject plugin = (JSONObject) item;
        String name = plugin.getString("name");
        Class<?> type = Class.forName(plugin.getString("class"));
        // Only type "component" is built as a WXComponent, with no parent. Anything else needs a
        // public no-argument constructor and a public field mWXSDKInstance.
        if ("component".equals(plugin.getString("type"))) {
          WXComponent<?> component = (WXComponent<?>) type
              .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
              .newInstance(instance, null, new BasicComponentData(name));
          // The view is built before any call, so methods and tests that use the host view find
          // one.
          component.createView();
          plugins.put(name, component);
        } else {
          Object module = type.getConstructor().newInstance();
          type.getField("mWXSDKInstance").set(module, instance);
          plugins.put(name, module);
        }
      }
    }
  }

  /**
   * Calls a method the page may call, with the args converted to its parameters and printing
   * callbacks; a component's addEvent and removeEvent are the page adding and removing a listener.
   */
  public void call(String name, String method, JSONArray args) throws Exception {
    Object plugin = plugins.get(name);
    // A component's addEvent and removeEvent carry no page annotation, so they skip that check.
    boolean listener = plugin instanceof WXComponent && method.matches("addEvent|removeEvent");
    // The first public method with a matching name is used. For overloads this depends on the
    // order of getMethods, which Java leaves unspecified.
    for (Method m : plugin.getClass().getMethods()) {
      if (m.getName().equals(method) && (listener
          || m.isAnnotationPresent(UniJSMethod.class) || m.isAnnotationPresent(JSMethod.class))) {
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
          // A callback parameter takes no arg. Every call on the proxy prints its first argument
          // as the answer.
          if (types[i] == UniJSCallback.class || types[i] == JSCallback.class) {
            values[i] = Proxy.newProxyInstance(types[i].getClassLoader(), new Class<?>[] {types[i]},
                (proxy, called, data) -> {
                  print(name + "." + method + " -> " + JSON.toJSONString(data[0]));
                  return null;
                });
          } else {
            // The remaining parameters take args in order. Missing args become null and extra args
            // are ignored.
            values[i] = TypeUtils.cast(next < args.size() ? args.get(next++) : null, types[i],
                ParserConfig.getGlobalInstance());
          }
        }
        m.invoke(plugin, values);
        // Runs the main-looper tasks the call posted, so their callbacks are printed before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    throw new NoSuchMethodException(name + "." + method + " is not callable from a page");
  }

  /** Lets ms pass: worker threads run, the main looper and its clock advance. */
  public void pass(long ms) throws InterruptedException {
    // Moves in 10 ms steps, sleeping and advancing the clock in each. For example, 25 gives 3
    // steps (30 ms), and 0 or less gives none.
    for (long passed = 0; passed < ms; passed += 10) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  /** Lets time pass until done, for 10 s at most; answers whether it was. */
  public boolean waitUntil(Callable<Boolean> done) throws Exception {
    // 1000 tries of 10 ms each is 10 s on the looper clock. Real time runs longer because of the
    // checks themselves.
    for (int tries = 0; tries < 1000; tries++) {
      if (done.call()) {
        return true;
      }
      pass(10);
    }
    return false;
  }

  /** Lets time pass until a printed line holds the text, for 10 s at most; answers whether one did. */
  public boolean waitFor(String text) throws Exception {
    return waitUntil(() -> {
      // A synchronized list does not lock its stream, so the lock is taken here while workers add
      // lines.
      synchronized (printed) {
        return printed.stream().anyMatch(line -> line.contains(text));
      }
    });
  }

  @Test
  public void run() throws Exception {
    // Android log output goes to the console with the printed lines.
    ShadowLog.stream = System.out;
    echo = true;
    load();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // Splitting into at most 3 parts keeps a JSON array that contains spaces in one piece. A
      // blank line gives one empty word.
      String[] words = line.trim().split("\\s+", 3);
      if (words[0].isEmpty() || words[0].startsWith("#")) {
        continue;
      }
      System.out.println("> " + line.trim());
      if (words[0].equals("wait")) {
        pass(Long.parseLong(words[1]));
      } else {
        call(words[0], words[1], words.length > 2 ? JSON.parseArray(words[2]) : new JSONArray());
      }
    }
  }
}
