package inc.yukawa.chain.base.core.event;

/**
 * Stand-in for the framework's EventProducer: sends an event under a key, without waiting.
 */
public interface EventProducer<K, V> {

    void fireAndForget(Object event, K key, V value);
}
