create table jenis (nama text primary key, format text, kelompok text, target_type text, target text, target_current text, records_count text, saldo text, saldo_last text, saldo_date text, updated_date text);
create table transaksi (id integer primary key, jenis text, total real, waktu_mulai text);
create table transaksi_rel (id integer primary key, jenis text, format text, status text);
create table trans_payments (id integer primary key, transaksi integer, metode text, total_bayar real, kembalian real);
