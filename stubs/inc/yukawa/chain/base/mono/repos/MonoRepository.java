package inc.yukawa.chain.base.mono.repos;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Stand-in for the framework's MonoRepository: keyed records, selected by a filter.
 */
public interface MonoRepository<K, T, F> extends MonoLoadDao<K, T> {

    Mono<EditResult> edit(T item);

    Flux<T> find(F filter);

    Mono<QueryResult<T>> query(F filter);

    Mono<EditResult> removeKey(K key);
}
