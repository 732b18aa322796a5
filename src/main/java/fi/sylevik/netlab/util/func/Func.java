package fi.sylevik.netlab.util.func;

/**
 * Function types used as callbacks. The types that return a value name the return type first:
 * {@code f1<R, A>} is {@code R invoke(A a)}. The names end in "v" when nothing is returned.
 */
public interface Func {
    interface fv {
        void invoke();
    }

    interface f1v<A> {
        void invoke(A a);
    }

    interface f2v<A, B> {
        void invoke(A a, B b);
    }

    interface f<R> {
        R invoke();
    }

    interface f1<R, A> {
        R invoke(A a);
    }

    interface f2<R, A, B> {
        R invoke(A a, B b);
    }
}
