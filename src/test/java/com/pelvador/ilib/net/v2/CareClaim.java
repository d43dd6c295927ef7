package com.pelvador.ilib.net.v2;

import java.util.HashMap;
import java.util.Map;

/** Test helper: the carer's side of care pairing (the carer app's request, not part of this app). */
public class CareClaim {
    public static ApiError claim(NetAccessToken carer, String pairingKey) {
        Map<String, Object> claim = new HashMap<>();
        claim.put("uid", carer.getUserId());
        claim.put("token", carer.getToken());
        claim.put("pairing_key", pairingKey);
        return new UserApiRequest("claim_pairing", claim, null).send().getError();
    }
}
