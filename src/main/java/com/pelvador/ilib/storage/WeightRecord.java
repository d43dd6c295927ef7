package com.pelvador.ilib.storage;

public class WeightRecord {
}
