package unnamed;

import com.google.gson.internal.reflect.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.util.logging.Logger;

/** Gson's text for a constructor. */
public final class ConstructorFormatter {
    public static final GsonLogger LOGGER = new GsonLogger(Logger.getLogger(ReflectionHelper.class.getName()));

    private ConstructorFormatter() {
    }

    public static String describe(Constructor constructor) {
        return ReflectionHelper.constructorToString(constructor);
    }
}
