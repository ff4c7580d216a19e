package pl.fendavia.natywna
