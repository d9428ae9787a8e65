package inc.yukawa.chain.stubs;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CrudRepository;
import inc.yukawa.chain.base.mono.repos.MonoRepository;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.util.SerializationUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Stand-in for the database: records kept in memory, under the key that keyOf gives, and
 * selected by the filter's own rule. It serves the account store, the revocation records and a
 * key/value list. Like a database, it stores and hands out copies of the records. Every call does
 * its work when it is subscribed.
 */
public class InMemoryStore<K, T extends Serializable, F> implements MonoRepository<K, T, F>, CrudRepository<K, T, F>, MonoWriteDao<K, T> {

    private final Map<K, T> items = new ConcurrentHashMap<>();
    private final Function<T, K> keyOf;
    private final BiPredicate<F, T> matches;

    public InMemoryStore(Function<T, K> keyOf, BiPredicate<F, T> matches) {
        this.keyOf = keyOf;
        this.matches = matches;
    }

    /**
     * A key/value list: only load and put.
     */
    public InMemoryStore() {
        this(null, null);
    }

    @Override
    public Mono<T> load(K key) {
        return Mono.fromCallable(() -> copy(items.get(key)));
    }

    @Override
    public Mono<T> put(K key, T value) {
        return Mono.fromCallable(() -> {
            items.put(key, copy(value));
            return value;
        });
    }

    @Override
    public Mono<EditResult> edit(T item) {
        return create(item).map(t -> new EditResult("edit", t.getClass(), keyOf.apply(t)));
    }

    @Override
    public Mono<T> create(T item) {
        return Mono.defer(() -> put(keyOf.apply(item), item));
    }

    @Override
    public Mono<T> update(T item) {
        return create(item);
    }

    @Override
    public Flux<T> find(F filter) {
        return Flux.defer(() -> Flux.fromIterable(select(filter)));
    }

    @Override
    public Mono<T> read(F filter) {
        return find(filter).next();
    }

    @Override
    public Mono<QueryResult<T>> query(F filter) {
        return find(filter).collectList().map(list -> new QueryResult<>(list, list.size()));
    }

    @Override
    public Mono<EditResult> removeKey(K key) {
        return Mono.fromCallable(() -> {
            T removed = items.remove(key);
            return new EditResult("remove", removed == null ? null : removed.getClass(), key);
        });
    }

    @Override
    public Flux<T> deleteAll(F filter) {
        return find(filter).doOnNext(t -> items.remove(keyOf.apply(t)));
    }

    private List<T> select(F filter) {
        return items.values().stream().filter(t -> matches.test(filter, t)).map(this::copy).collect(Collectors.toList());
    }

    private T copy(T item) {
        return item == null ? null : SerializationUtils.clone(item);
    }
}
