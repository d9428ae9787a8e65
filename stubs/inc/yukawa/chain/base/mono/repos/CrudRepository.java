package inc.yukawa.chain.base.mono.repos;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Stand-in for the framework's CrudRepository: create, read, update, find and delete by filter.
 */
public interface CrudRepository<K, T, F> {

    Mono<T> create(T item);

    Mono<T> read(F filter);

    Mono<T> update(T item);

    Flux<T> find(F filter);

    Flux<T> deleteAll(F filter);
}
