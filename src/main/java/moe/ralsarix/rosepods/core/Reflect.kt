/*
 * Reflection lookups that climb a class's superclass chain and open private members. callMethod
 * resolves by name and by runtime argument types, boxing primitive parameters first. The field
 * getters match by name alone and read with a null receiver, so only static fields resolve. Each
 * lookup throws NoSuchMethodException or NoSuchFieldException once the chain runs out.
 */
package moe.ralsarix.rosepods.core

/** Tiny reflection helpers. */
object Reflect {

    /** Finds a method (any access) on [target]'s class hierarchy matching by name + arg count + types, and invokes it. */
    fun callMethod(target: Any, name: String, vararg args: Any?): Any? {
        var clazz: Class<*>? = target.javaClass
        while (clazz != null) {
            // Subclasses are checked before their superclasses, and within one class the first
            // fitting entry in declaredMethods order wins.
            val m = clazz.declaredMethods.firstOrNull { m ->
                m.name == name && matches(m.parameterTypes, args)
            }
            if (m != null) {
                // Lets private and protected members be invoked; errors thrown by the target
                // arrive wrapped in InvocationTargetException.
                m.isAccessible = true
                return m.invoke(target, *args)
            }
            clazz = clazz.superclass
        }
        throw NoSuchMethodException(
            "${target.javaClass.name}#$name(${args.joinToString { it?.javaClass?.simpleName ?: "null" }})"
        )
    }

    /**
     * Matches by name only; getInt fails if the field is neither int nor widenable to int.
     */
    fun getStaticIntField(clazz: Class<*>, name: String): Int {
        var c: Class<*>? = clazz
        while (c != null) {
            val f = c.declaredFields.firstOrNull { it.name == name }
            if (f != null) {
                f.isAccessible = true
                return f.getInt(null)
            }
            c = c.superclass
        }
        throw NoSuchFieldException("${clazz.name}#$name")
    }

    fun getStaticField(clazz: Class<*>, name: String): Any? {
        var c: Class<*>? = clazz
        while (c != null) {
            val f = c.declaredFields.firstOrNull { it.name == name }
            if (f != null) {
                f.isAccessible = true
                return f.get(null)
            }
            c = c.superclass
        }
        throw NoSuchFieldException("${clazz.name}#$name")
    }

    /** Null arguments never match. */
    private fun matches(types: Array<Class<*>>, args: Array<out Any?>): Boolean {
        if (types.size != args.size) return false
        return types.indices.all { i ->
            val t = box(types[i])
            val a = args[i]
            // Boxed arguments arrive as wrapper classes, so an int parameter receiving 5 compares
            // Integer against Integer after box and matches.
            a != null && t.isAssignableFrom(a.javaClass)
        }
    }

    /**
     * Maps each primitive class to its wrapper, so int becomes Integer; all other classes pass
     * through unchanged.
     */
    private fun box(t: Class<*>): Class<*> = when (t) {
        java.lang.Boolean.TYPE -> java.lang.Boolean::class.java
        java.lang.Byte.TYPE -> java.lang.Byte::class.java
        java.lang.Character.TYPE -> java.lang.Character::class.java
        java.lang.Short.TYPE -> java.lang.Short::class.java
        java.lang.Integer.TYPE -> java.lang.Integer::class.java
        java.lang.Long.TYPE -> java.lang.Long::class.java
        java.lang.Float.TYPE -> java.lang.Float::class.java
        java.lang.Double.TYPE -> java.lang.Double::class.java
        else -> t
    }
}
