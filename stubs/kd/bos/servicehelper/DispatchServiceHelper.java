package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host's service dispatch: service S of app A in cloud C is what
 * kd.C.A.servicehelper.ServiceFactory.getService(S) gives. Its main invokes one service method
 * from the command line: CLOUD APP SERVICE METHOD [JSON ...], one JSON text per parameter, and
 * prints the result as JSON.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = getService(cloud, app, service);
        try {
            return getMethod(target, method, args.length).invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.toString());
        }
    }

    private static Object getService(String cloud, String app, String service) {
        try {
            Class<?> factory = Class.forName("kd." + cloud + "." + app + ".servicehelper.ServiceFactory");
            return factory.getMethod("getService", String.class).invoke(null, service);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }

    private static Method getMethod(Object target, String name, int count) {
        for (Method method : target.getClass().getMethods()) {
            // The method is picked by name and parameter count alone, and it runs in this process,
            // whereas the platform routes the call through its service dispatch.
            if (method.getName().equals(name) && method.getParameterCount() == count && !method.isBridge()) {
                return method;
            }
        }
        throw new KDBizException(target.getClass().getName() + "." + name + "/" + count);
    }

    public static void main(String[] args) {
        if (args.length < 4) {
            System.err.println("usage: CLOUD APP SERVICE METHOD [JSON ...]");
            System.exit(2);
        }
        Method method = getMethod(getService(args[0], args[1], args[2]), args[3], args.length - 4);
        Object[] params = new Object[args.length - 4];
        for (int i = 0; i < params.length; i++) {
            params[i] = JSON.parseObject(args[i + 4], method.getGenericParameterTypes()[i]);
        }
        System.out.println(JSON.toJSONString(invokeBizService(args[0], args[1], args[2], args[3], params)));
    }
}
