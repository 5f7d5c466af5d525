package jp.pelveno.caramel
