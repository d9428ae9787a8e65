package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Mono;

/**
 * Stand-in for the framework's MonoWriteDao: stores a value under its key.
 */
public interface MonoWriteDao<K, V> {

    Mono<V> put(K key, V value);
}
