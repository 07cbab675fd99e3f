package unnamed;

/** Creates one object on request. */
public interface InstanceFactory {
    Object createInstance();
}
