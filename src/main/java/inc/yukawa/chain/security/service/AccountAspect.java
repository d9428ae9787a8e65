/*
 * Declares the account edit operation, which completes with an EditResult.
 */
package inc.yukawa.chain.security.service;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.security.domain.Account;

import reactor.core.publisher.Mono;

public interface AccountAspect {

    Mono<EditResult> editAccount(Account account);
}
