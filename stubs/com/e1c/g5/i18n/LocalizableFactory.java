// Stand-in for the host framework's i18n factory: texts are the DefaultString patterns, formatted
// with MessageFormat.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory {

    public static <T> T create(Class<T> messages) {
        return messages.cast(Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] { messages },
                (proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(), args)));
    }

    private LocalizableFactory() {
    }
}
