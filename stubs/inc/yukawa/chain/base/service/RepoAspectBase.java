/*
 * Hands each create, read, update, find and deleteAll call straight to the repository given at
 * construction.
 */
package inc.yukawa.chain.base.service;

import inc.yukawa.chain.base.mono.repos.CrudRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Stand-in for the framework's RepoAspectBase: a service that hands its calls on to a repository.
 */
public class RepoAspectBase<K, T, F> {

    protected final CrudRepository<K, T, F> repo;

    public RepoAspectBase(CrudRepository<K, T, F> repo) {
        this.repo = repo;
    }

    public Mono<T> create(T item) {
        return repo.create(item);
    }

    public Mono<T> read(F filter) {
        return repo.read(filter);
    }

    public Mono<T> update(T item) {
        return repo.update(item);
    }

    public Flux<T> find(F filter) {
        return repo.find(filter);
    }

    public Flux<T> deleteAll(F filter) {
        return repo.deleteAll(filter);
    }
}
